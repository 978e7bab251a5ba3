// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.AdListener: not served here.
package com.google.android.gms.ads;

/**
 * Ad events; every call comes on the main thread.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
