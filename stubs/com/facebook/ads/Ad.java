/*
 * Stand-in for the Facebook Audience Network SDK (not served here): every request is filled with
 * a plain placeholder ad, nothing is fetched.
 */
package com.facebook.ads;

public interface Ad {
    /**
     * Fills the request and reports it to listener on the main thread.
     */
    void loadAd(AdListener listener);

    void destroy();
}
