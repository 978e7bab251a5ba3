// Stand-in for Facebook Audience Network, com.facebook.ads.AdListener: not served here.
package com.facebook.ads;

/**
 * Ad events, on the main thread; ad is the object that fired them.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
