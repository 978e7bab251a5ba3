// Stand-in for Google Mobile Ads (AdMob), com.google.android.gms.ads.formats.NativeContentAdView:
// not served here.
package com.google.android.gms.ads.formats;

import android.content.Context;

public class NativeContentAdView extends NativeAdView {
    public NativeContentAdView(Context context) {
        super(context);
    }
}
