// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.AdView: not served here.
// A load shows a plain placeholder ad of the ad size; a click on it opens the ad (onAdOpened,
// onAdLeftApplication).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null && getChildCount() > 0) {
                    adListener.onAdOpened();
                }
                if (adListener != null && getChildCount() > 0) {
                    adListener.onAdLeftApplication();
                }
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Only stored and never read here; the Mobile Ads SDK requests its ad for this id.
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
                removeAllViews();
                final float density = getResources().getDisplayMetrics().density;
                final TextView placeholder = new TextView(getContext());
                placeholder.setText("AdMob test ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.WHITE);
                placeholder.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
                addView(placeholder, new LayoutParams((int) (adSize.getWidth() * density),
                        (int) (adSize.getHeight() * density)));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Does nothing here, and neither does resume(); in the Mobile Ads SDK they pause and resume
     * any extra processing of the ad view.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}
