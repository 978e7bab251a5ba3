// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.formats.NativeAd: not served
// here. The placeholder ads carry fixed texts and solid-colour images; a click on one of their
// asset views opens the ad (onAdOpened, onAdLeftApplication on the loader's AdListener).
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;

public abstract class NativeAd {
    private AdListener adListener;
    private boolean destroyed;

    NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }

    void performClick() {
        if (!destroyed && adListener != null) {
            adListener.onAdOpened();
        }
        if (!destroyed && adListener != null) {
            adListener.onAdLeftApplication();
        }
    }

    public abstract static class Image {
        public abstract Uri getUri();

        public abstract Drawable getDrawable();
    }

    static Image placeholderImage(final String name, final int color) {
        return new Image() {
            @Override
            public Uri getUri() {
                return Uri.parse("admob-standin://" + name);
            }

            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(color);
            }
        };
    }

    static final int ICON_COLOR = Color.rgb(0xFB, 0x8C, 0x00);
    static final int IMAGE_COLOR = Color.rgb(0x43, 0xA0, 0x47);
}
