// Stand-in for Facebook Audience Network, com.facebook.ads.NativeAd: not served here. A load gives
// fixed placeholder texts, and icon and cover images as URLs of solid-colour PNG files that it
// writes into the app's cache folder. A registered view logs an impression once it is on screen,
// and a click on it or on any view inside it is the ad's click.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NativeAd implements Ad {
    private final Context context;
    private AdListener adListener;
    private boolean loaded;
    private Image icon;
    private Image coverImage;
    private View registeredView;
    private boolean impressionLogged;

    /**
     * The placement ID is ignored here, unlike the real SDK, where it selects the ad that is
     * requested.
     */
    public NativeAd(Context context, String placementId) {
        this.context = context.getApplicationContext();
    }

    public void setAdListener(AdListener adListener) {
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
                icon = placeholderImage("icon", Color.rgb(0xFB, 0x8C, 0x00), 64, 64);
                coverImage = placeholderImage("cover", Color.rgb(0x43, 0xA0, 0x47), 240, 125);
                loaded = true;
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Title, body and call to action are fixed strings here, not the texts of a served ad.
     */
    public String getAdTitle() {
        return loaded ? "Facebook test app" : null;
    }

    public String getAdBody() {
        return loaded ? "Placeholder native ad" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Install" : null;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return coverImage;
    }

    public Rating getAdStarRating() {
        return loaded ? new Rating(4.0, 5.0) : null;
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        setClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        });
        if (view.isAttachedToWindow()) {
            logImpression();
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    logImpression();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    public void unregisterView() {
        if (registeredView != null) {
            setClickListener(registeredView, null);
            registeredView = null;
        }
    }

    public void destroy() {
        unregisterView();
        adListener = null;
        loaded = false;
    }

    private void logImpression() {
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                if (!impressionLogged && registeredView != null && adListener != null) {
                    impressionLogged = true;
                    adListener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    private static void setClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setClickListener(group.getChildAt(i), listener);
            }
        }
    }

    /**
     * Images are file URLs in the app's cache folder, not remote image URLs as the real SDK gives.
     * A failed write makes this return null.
     */
    private Image placeholderImage(String name, int color, int width, int height) {
        final File file = new File(context.getCacheDir(), "facebook-standin-" + name + ".png");
        if (!file.exists()) {
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return null;
            }
        }
        return new Image(Uri.fromFile(file).toString());
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;
        private final double scale;

        Rating(double value, double scale) {
            this.value = value;
            this.scale = scale;
        }

        public double getValue() {
            return value;
        }

        public double getScale() {
            return scale;
        }
    }
}
