/*
 * Keeps one loader per slot name in a static map and runs each load as a Request that tries the
 * slot's configured ad types in turn. A successful try stores the ad as the slot's ready ad; getAd
 * returns it, and AdInstance.taken or reassign later clears or moves it. A failed or timed-out try
 * destroys its ad and starts the next. Timeouts run on a main-looper Handler, and every try builds
 * a FacebookAd whose placement id is the slot name.
 */
package io;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.ad.adapters.FacebookAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Loads and keeps the ready ad of one slot. The remote config value under the slot's name lists
 * its ad types, colon-separated; an empty value disables the slot.
 */
public final class AdSlotLoader {
    public static final HashMap<String, AdSlotLoader> loaders = new HashMap<>();
    public static final HashSet<String> primaryTypes = new HashSet<>(Arrays.asList(FacebookAd.NATIVE));
    public static final HashSet<String> secondaryTypes = new HashSet<>(Arrays.asList(FacebookAd.BANNER));
    public static final HashSet<String> shareableTypes =
            new HashSet<>(Arrays.asList(FacebookAd.INTERSTITIAL));
    public static boolean shareEnabled = true;
    public static final SharePolicy sharePolicy = new SharePolicy();

    public final String slotName;
    public AdSize adSize;
    AdInstance ready;

    private AdSlotLoader(String slotName) {
        this.slotName = slotName;
    }

    /**
     * Creates the loader on the first request for a name and returns that same loader for later
     * calls. The context argument is not used.
     */
    public static synchronized AdSlotLoader get(Context context, String slotName) {
        AdSlotLoader loader = loaders.get(slotName);
        if (loader == null) {
            loader = new AdSlotLoader(slotName);
            loaders.put(slotName, loader);
        }
        return loader;
    }

    public boolean isEnabled() {
        return !types(null).isEmpty();
    }

    /**
     * The ready ad, left in the slot.
     */
    public AdInstance getAd() {
        return ready;
    }

    private List<String> types(HashSet<String> accepted) {
        List<String> types = new ArrayList<>();
        // For a config value "fb_native::fb_banner", the split gives three parts. The empty one is
        // skipped, leaving fb_native and fb_banner, which are then filtered by accepted when it is
        // not null.
        for (String type : RemoteConfig.getString(slotName).split(":")) {
            if (!type.isEmpty() && (accepted == null || accepted.contains(type))) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Loads one ad of the types the request accepts; it becomes the slot's ready ad and is handed
     * to listener (which may be null).
     */
    public void load(Context context, AdRequestConfig config, AdListener listener) {
        List<String> types = types(config.adTypes);
        if (types.isEmpty()) {
            if (listener != null) {
                listener.onError("no ad type");
            }
            return;
        }
        new Request(context, config, listener, types).next();
    }

    public void preload(Context context) {
        // A default config means no type filter, retryCount 0 and timeouts of 0, so this is one
        // unbounded try.
        if (ready == null && isEnabled()) {
            load(context, new AdRequestConfig(), null);
        }
    }

    /**
     * Blocks borrowing while an ad is on screen.
     */
    public static final class SharePolicy {
        public boolean onScreen;

        public boolean isBlocked() {
            return onScreen;
        }
    }

    /**
     * 1 + retryCount tries, going through the types in turn.
     */
    private final class Request implements AdListener, Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Context context;
        private final AdRequestConfig config;
        private final AdListener listener;
        private final List<String> types;
        private int tries;
        private FacebookAd current;

        Request(Context context, AdRequestConfig config, AdListener listener, List<String> types) {
            this.context = context;
            this.config = config;
            this.listener = listener;
            this.types = types;
        }

        void next() {
            // tries counts started tries. With retryCount 2, tries 0, 1 and 2 run, and the fourth
            // call reports no fill.
            if (tries > config.retryCount) {
                if (listener != null) {
                    listener.onError("no fill");
                }
                return;
            }
            long timeout = tries == 0 ? config.firstTimeoutMs : config.timeoutMs;
            // Types rotate by try number. With [fb_native, fb_banner] and retryCount 2, the tries
            // use native, then banner, then native.
            current = FacebookAd.create(context, types.get(tries % types.size()), slotName);
            current.setListener(this);
            tries++;
            // With a timeout of 0, no timer is posted, and the try waits for the SDK's own load or
            // error callback.
            if (timeout > 0) {
                handler.postDelayed(this, timeout);
            }
            current.load();
        }

        /**
         * The try timed out.
         */
        @Override
        public void run() {
            current.destroy();
            next();
        }

        @Override
        public void onAdLoaded(AdInstance ad) {
            // Ignores a load from an earlier try that was already abandoned, so only the newest
            // try can fill the slot.
            if (ad != current) {
                return;
            }
            handler.removeCallbacks(this);
            // Records the slot for taken, replaces any previous ready ad, and from here on the ad
            // reports to the caller's listener instead of this request.
            ad.slot = slotName;
            ready = ad;
            ad.setListener(listener);
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        }

        @Override
        public void onError(String error) {
            handler.removeCallbacks(this);
            current.destroy();
            next();
        }
    }
}
