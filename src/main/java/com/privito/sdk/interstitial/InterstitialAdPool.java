package com.privito.sdk.interstitial;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.privito.sdk.listeners.InterstitialAdCallback;

/**
 * Static entry point that reuses one interstitial per ad unit and activity, creating it on first
 * request; not instantiable.
 */
public class InterstitialAdPool {

    /**
     * Shared by every caller of the pool for the life of the process, so ads created in one
     * activity stay findable until the source drops them.
     */
    @NonNull
    private static final InterstitialAdSource adSource = new InterstitialAdSource();

    private InterstitialAdPool() {
        // Hide default constructor
    }

    /**
     * Retrieves and returns {@link InterstitialAd} instance for specified {@link Activity} and
     * started placement load.
     *
     * @param adUnitId set must not be null or empty
     * @see InterstitialAdPool#load(Activity, String, InterstitialAdCallback)
     */
    public static InterstitialAd load(@NonNull Activity context, @NonNull String adUnitId) {
        return load(context, adUnitId, null);
    }

    /**
     * Retrieves and returns {@link InterstitialAd} instance for specified {@link Activity} and
     * started placement load.
     *
     * @param adUnitId set must not be null
     * @param callback is invoked each time {@link InterstitialAd} state changes. <br> Set to NULL to remove the callback
     */
    @NonNull
    @UiThread
    public static InterstitialAd load(@NonNull Activity context, @NonNull String adUnitId, @Nullable InterstitialAdCallback callback) {
        // Every load variant replaces the callback, so passing null here clears a callback set by
        // an earlier call for the same ad unit.
        final InterstitialAd ad = getOrCreateAd(context, adUnitId, callback);
        ad.reloadAd();
        return ad;
    }

    /**
     * Retrieves and returns {@link InterstitialAd} instance for specified {@link Activity} and
     * immediately starts ad load and shows it when ready.
     *
     * @param adUnitId set must not be null
     * @see InterstitialAdPool#loadAndShow(Activity, String, InterstitialAdCallback)
     */
    @NonNull
    @UiThread
    public static InterstitialAd loadAndShow(@NonNull Activity context, @NonNull String adUnitId) {
        return loadAndShow(context, adUnitId, null);
    }

    /**
     * Retrieves and returns {@link InterstitialAd} instance for specified {@link Activity} and
     * immediately starts ad load and shows it when ready.
     *
     * @param adUnitId set must not be null
     * @param callback is invoked each time {@link InterstitialAd} state changes. <br> Set to NULL to remove the callback
     */
    @NonNull
    @UiThread
    public static InterstitialAd loadAndShow(@NonNull Activity context, @NonNull String adUnitId, @Nullable InterstitialAdCallback callback) {
        final InterstitialAd ad = getOrCreateAd(context, adUnitId, callback);
        ad.reloadAndShowAd();
        return ad;
    }

    /**
     * Retrieves and returns {@link InterstitialAd} instance for specified {@link Activity} and
     * immediately starts ad load and shows it when ready.
     * Ad showing is delayed by specific interval which is set on back-end side.
     * Delay is lost when the activity is paused ({@code onActivityPaused} is called)
     *
     * @param adUnitId set must not be null
     * @see InterstitialAdPool#loadAndShowWithDelay(Activity, String, InterstitialAdCallback)
     */
    @NonNull
    @UiThread
    public static InterstitialAd loadAndShowWithDelay(@NonNull Activity context, @NonNull String adUnitId) {
        return loadAndShowWithDelay(context, adUnitId, null);
    }

    /**
     * Retrieves and returns {@link InterstitialAd} instance for specified {@link Activity} and
     * immediately starts ad load and shows it when ready.
     * Ad showing is delayed by specific interval which is set on back-end side.
     * Delay is lost when the activity is paused ({@code onActivityPaused} is called)
     *
     * @param adUnitId set must not be null
     * @param callback is invoked each time {@link InterstitialAd} state changes. <br> Set to NULL to remove the callback
     */
    @NonNull
    @UiThread
    public static InterstitialAd loadAndShowWithDelay(@NonNull Activity context, @NonNull String adUnitId, @Nullable InterstitialAdCallback callback) {
        final InterstitialAd ad = getOrCreateAd(context, adUnitId, callback);
        ad.reloadAndShowAdWithDelay();
        return ad;
    }

    @NonNull
    private static InterstitialAd getOrCreateAd(@NonNull Activity context, @NonNull String adUnitId, @Nullable InterstitialAdCallback callback) {
        // Rejects both null and "" before any lookup, so an empty ad unit never reaches the source
        // or the implementation.
        if(TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        // An existing ad is reused only when it was built for this same activity; an ad bound to
        // another activity is not returned and a new one is created instead.
        InterstitialAd ad = adSource.getValidAd(adUnitId, new InterstitialAdContextValidator(context));
        if (ad == null) {
            // Each new implementation gets its own show controller, so pending delayed shows never
            // leak between ads.
            final InterstitialAdImpl impl = new InterstitialAdImpl(context, adUnitId, new ShowController());
            final InterstitialAdWrapper wrapper = new InterstitialAdWrapper(impl, adSource);
            // Registers the wrapper, not the implementation, so later lookups return the same
            // object the caller received.
            adSource.putAd(wrapper);
            ad = wrapper;
        }
        // Applied to both reused and new ads, after registration, so the latest caller's callback
        // always wins.
        ad.setCallback(callback);
        return ad;
    }
}
