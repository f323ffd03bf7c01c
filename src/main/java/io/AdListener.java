package io;

/**
 * What an ad reports while it loads and shows.
 */
public interface AdListener {
    void onAdImpression(AdInstance ad);

    void onAdLoaded(AdInstance ad);

    void onAdClicked(AdInstance ad);

    void onError(String error);

    void onAdClosed(AdInstance ad);
}
