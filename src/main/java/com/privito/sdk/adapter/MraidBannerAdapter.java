/*
 * Shows an MRAID HTML creative as a mediated banner. loadAd builds an MRAIDView, and when that
 * view reports it has loaded, the adapter puts it in the container and tells the mediation
 * listener. Impressions and the first browser-open click are reported with the tracking URLs.
 * invalidateAd sets a one-way flag that turns every later load and callback into a no-op, so an
 * instance cannot be reused after it has been interrupted or its activity destroyed.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mraid.MRAIDNativeFeatureListener;
import com.privito.sdk.mraid.MRAIDView;
import com.privito.sdk.mraid.MRAIDViewListener;
import com.privito.sdk.network.response.TrackingUrls;
import com.privito.sdk.mraid.WebViewPopup;

public class MraidBannerAdapter implements BannerMediationAdapter,
        MRAIDNativeFeatureListener, MRAIDViewListener {

    @NonNull
    private final Activity activity;
    @NonNull
    private final ViewGroup container;
    @NonNull
    private final String html;
    @NonNull
    private final BannerMediationListener mediationListener;
    @NonNull
    private final TrackingUrls callbacks;
    @Nullable
    @VisibleForTesting
    MRAIDView mraidView;
    /**
     * Ensures only the first browser open reports a click; later opens still show the popup.
     */
    private boolean clicked;
    /**
     * Once set it is never cleared.
     */
    private boolean invalidated;

    public MraidBannerAdapter(@NonNull Activity activity,
                              @NonNull ViewGroup container,
                              @Nullable String html,
                              @NonNull TrackingUrls callbacks,
                              @NonNull BannerMediationListener mediationListener) throws InvalidConfigurationException {
        this.activity = activity;
        this.container = container;
        // Null or empty HTML is rejected at construction, so html is never empty afterwards.
        if (TextUtils.isEmpty(html)) {
            throw new InvalidConfigurationException("MRAID controller received illegal one or more parameters");
        }
        this.html = html;
        this.callbacks = callbacks;
        this.mediationListener = mediationListener;
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        if (mraidView != null) {
            mraidView.onResume();
        }
    }

    @UiThread
    @Override
    public void onActivityPaused() {
        if (mraidView != null) {
            mraidView.onPause();
        }
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @UiThread
    @Override
    public void loadAd() {
        if (!invalidated) {
            // A fresh view is made on each load; the old one is destroyed first.
            if (mraidView != null) {
                mraidView.destroy();
            }
            // The adapter is passed as both listeners, so the view's load, close and
            // native-feature callbacks come back to this object.
            mraidView = new MRAIDView(activity, null, html, this, this, false);
            // Only the start is reported here; onBannerLoaded follows later from mraidViewLoaded.
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!invalidated) {
            invalidateAd();
            // Invalidating first makes any later view callbacks no-ops after the failure is
            // reported.
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        invalidated = true;
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
        // Calls WebViewPopup.close() every time, even when no view exists.
        WebViewPopup.close();
    }

    @UiThread
    @Override
    public void registerImpression() {
        if (!invalidated) {
            if (mraidView != null) {
                // Nothing is reported before a view exists or after invalidation.
                mediationListener.onBannerShow(callbacks.impressionUrls);
            }
        }
    }

    @Override
    public void mraidViewLoaded(MRAIDView view) {
        if (!invalidated) {
            // The identity check ignores a load callback from a view that a later loadAd replaced.
            if (view == mraidView && mraidView != null) {
                // The container is cleared so it holds only this ad's view.
                container.removeAllViews();
                container.addView(mraidView);
                mediationListener.onBannerLoaded();
            }
        }
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {

    }

    @Override
    public void mraidViewClose(MRAIDView mraidView) {
        if (!invalidated) {
            mediationListener.onBannerClose();
        }
    }

    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        return false;
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {

    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {

    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {

    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        if (!invalidated) {
            // The popup opens on every call, but the click is reported only once.
            WebViewPopup.show(activity, url, null, null);
            if (!clicked) {
                clicked = true;
                mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
            }
        }
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {

    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {

    }
}
