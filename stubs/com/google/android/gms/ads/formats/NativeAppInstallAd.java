// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.formats.NativeAppInstallAd:
// not served here. A placeholder app-install ad.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

public class NativeAppInstallAd extends NativeAd {
    public NativeAppInstallAd(AdListener adListener) {
        super(adListener);
    }

    public CharSequence getHeadline() {
        return "AdMob test app";
    }

    public CharSequence getBody() {
        return "Placeholder app-install ad";
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    public Image getIcon() {
        return placeholderImage("icon", ICON_COLOR);
    }

    public List<Image> getImages() {
        return Collections.singletonList(placeholderImage("image", IMAGE_COLOR));
    }

    /**
     * Always 4.5 here; the Mobile Ads SDK gives the loaded ad's rating.
     */
    public Double getStarRating() {
        return 4.5;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
