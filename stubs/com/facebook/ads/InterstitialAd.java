// Stand-in for Facebook Audience Network, com.facebook.ads.InterstitialAd: not served here. show()
// lays a plain placeholder over the activity (displayed, impression); a tap on it is the click and
// its "Close" button dismisses it.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class InterstitialAd implements Ad {
    private final Context context;
    private InterstitialAdListener adListener;
    private boolean loaded;

    /**
     * The placement ID is ignored here, unlike the real SDK, which requests an ad for it.
     */
    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        AdSettings.answer(this, new AdSettings.ListenerSource() {
            @Override
            public AdListener listener() {
                return adListener;
            }
        }, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * This returns false when the context is not an Activity, unlike the real SDK, which opens its
     * own full-screen activity.
     */
    public boolean show() {
        if (!loaded || !(context instanceof Activity)) {
            return false;
        }
        loaded = false;
        Overlay.show((Activity) context, "Facebook test interstitial", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(InterstitialAd.this);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        if (adListener != null) {
            adListener.onInterstitialDisplayed(this);
            adListener.onLoggingImpression(this);
        }
        return true;
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
