// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.InterstitialAd: not served
// here. show() lays a plain placeholder over the activity (onAdOpened); a tap on it is the click
// (onAdLeftApplication), and its "Close" button closes it (onAdClosed).
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * Only stored here; loadAd never checks it, unlike the Mobile Ads SDK, which throws
     * IllegalStateException if loadAd comes before the id is set.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answer(request, new AdRequest.Failure() {
            @Override
            public void onFailed(int errorCode) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded || !(context instanceof Activity)) {
            return;
        }
        loaded = false;
        final FrameLayout overlay = new FrameLayout(context);
        overlay.setTag("admob-interstitial");
        overlay.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        final TextView text = new TextView(context);
        text.setText("AdMob test interstitial");
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        overlay.addView(text, new FrameLayout.LayoutParams(-1, -1));
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdLeftApplication();
                }
            }
        });
        final Button close = new Button(context);
        close.setText("Close");
        close.setTag("admob-interstitial-close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
        overlay.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        ((Activity) context).addContentView(overlay, new ViewGroup.LayoutParams(-1, -1));
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
