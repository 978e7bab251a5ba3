// Part of the stand-in for Facebook Audience Network (not served here): the placeholder screen
// that InterstitialAd.show lays over the activity.
package com.facebook.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

final class Overlay {
    private Overlay() {
    }

    static void show(Activity activity, String text, View.OnClickListener onClick, final Runnable onClose) {
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag("facebook-interstitial");
        overlay.setBackgroundColor(Color.rgb(0x3B, 0x59, 0x98));
        final TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        overlay.addView(label, new FrameLayout.LayoutParams(-1, -1));
        overlay.setOnClickListener(onClick);
        final Button close = new Button(activity);
        close.setText("Close");
        close.setTag("facebook-interstitial-close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
                onClose.run();
            }
        });
        overlay.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        activity.addContentView(overlay, new ViewGroup.LayoutParams(-1, -1));
    }
}
