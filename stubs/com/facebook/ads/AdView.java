// Stand-in for Facebook Audience Network, com.facebook.ads.AdView: not served here. A load shows a
// plain placeholder banner; once it is on screen it logs an impression, and a click on it is the
// ad's click.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final AdSize adSize;
    private AdListener adListener;
    private boolean loaded;
    private boolean impressionLogged;

    /**
     * The placement ID is ignored here, while the real AdView uses it to request an ad from the
     * network.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.adSize = adSize;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded && adListener != null) {
                    adListener.onAdClicked(AdView.this);
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void disableAutoRefresh() {
        // the stand-in never refreshes by itself
    }

    /**
     * No network request is made: the result is always a local placeholder banner, or the failure
     * set by AdSettings.failNextLoad.
     */
    public void loadAd() {
        AdSettings.answer(this, new AdSettings.ListenerSource() {
            @Override
            public AdListener listener() {
                return adListener;
            }
        }, new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                final TextView placeholder = new TextView(getContext());
                placeholder.setText("Facebook test ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.WHITE);
                placeholder.setBackgroundColor(Color.rgb(0x3B, 0x59, 0x98));
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) (adSize.getHeight() * getResources().getDisplayMetrics().density)));
                loaded = true;
                impressionLogged = false;
                if (isAttachedToWindow()) {
                    logImpression();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            logImpression();
        }
    }

    private void logImpression() {
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                if (loaded && !impressionLogged && adListener != null && isShown()) {
                    impressionLogged = true;
                    adListener.onLoggingImpression(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        adListener = null;
        loaded = false;
        removeAllViews();
    }
}
