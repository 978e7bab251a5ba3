// Stand-in for Facebook Audience Network, com.facebook.ads.AdChoicesView: not served here. A small
// plain marker beside the ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdChoicesView extends View {
    /**
     * Here nativeAd and expandable are ignored.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        final int size = (int) (16 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        setBackgroundColor(Color.rgb(0x90, 0xA4, 0xAE));
    }
}
