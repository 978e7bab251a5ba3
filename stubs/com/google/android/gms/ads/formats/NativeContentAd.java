// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.formats.NativeContentAd: not
// served here. A placeholder content ad.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

public class NativeContentAd extends NativeAd {
    public NativeContentAd(AdListener adListener) {
        super(adListener);
    }

    /**
     * Fixed here, like every getter; the Mobile Ads SDK returns the loaded ad's assets.
     */
    public CharSequence getHeadline() {
        return "AdMob test content";
    }

    public CharSequence getBody() {
        return "Placeholder content ad";
    }

    public CharSequence getCallToAction() {
        return "Open";
    }

    public Image getLogo() {
        return placeholderImage("logo", ICON_COLOR);
    }

    public List<Image> getImages() {
        return Collections.singletonList(placeholderImage("image", IMAGE_COLOR));
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
