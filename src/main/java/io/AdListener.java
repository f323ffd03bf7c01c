package io;

/**
 * What an ad reports while it loads and shows; a listener takes the callbacks it needs.
 */
public interface AdListener {
    default void onAdImpression(AdInstance ad) {
    }

    default void onAdLoaded(AdInstance ad) {
    }

    default void onAdClicked(AdInstance ad) {
    }

    default void onError(String error) {
    }

    default void onAdClosed(AdInstance ad) {
    }
}
