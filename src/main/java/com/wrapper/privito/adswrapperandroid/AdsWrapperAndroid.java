/*
 * Receives calls from Unity scripts, forwards them to the Privito SDK and reports ad events back
 * through UnitySendMessage. init must run first: it sets debug mode and the handshake server, then
 * on the UI thread adds one FrameLayout to the activity's content view, which every banner is
 * later resized for and loaded into. Video, interstitial and banner ads are each held in one field
 * that a new load replaces, and the show and ready methods read those fields. Unity's pause,
 * resume and quit calls are passed on to the current banner, and on quit also to the current
 * interstitial, while four callback objects turn SDK events into named messages.
 */
package com.wrapper.privito.adswrapperandroid;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privito.sdk.Privito;
import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.banner.BannerAdPool;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.interstitial.InterstitialAdPool;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.listeners.InterstitialAdCallback;
import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.listeners.VideoAdCallback;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.Gender;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.FeedNativeAdView;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdConfig;
import com.privito.sdk.nativead.NativeAdPool;
import com.privito.sdk.video.VideoAd;
import com.privito.sdk.video.VideoAdPool;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/**
 * Bridge between Unity scripts and the Privito ads SDK. Ad objects and the banner container are
 * only touched inside runOnUiThread, and every event goes back to Unity as a message to the
 * "Privito" game object with an empty payload.
 */
public class AdsWrapperAndroid {

    /**
     * Captured once from UnityPlayer.currentActivity at construction, so the wrapper must be
     * created after Unity's activity exists; every runOnUiThread call and SDK load uses it.
     */
    private final Activity activity;

    /**
     * Set only inside init's UI-thread runnable, so calling init again does not add a second
     * banner container to the content view.
     */
    private boolean isUiAlreadyBuilt;

    private VideoAd videoBanner = null;
    private InterstitialAd fullScreenBanner = null;

    private NativeAd nativeAd = null;
    /**
     * Replaced by showBanner's runnable and cleared by hideBanner; the pause, resume and quit
     * handlers act on whatever banner it holds at that moment.
     */
    private BannerAd banner;
    /**
     * Created by initBannerView and reused for every banner; showBanner resizes and repositions
     * it, so it is null until init's runnable has run.
     */
    private FrameLayout bannerLayout;

    public AdsWrapperAndroid() {
        this.activity = UnityPlayer.currentActivity;
    }

    /**
     * The handshake URL is set on the calling thread before any UI work is queued; a reflection
     * failure is only printed, so debug mode and the container are still set up.
     */
    public void init(String server, boolean sandboxMode) {
        Privito.setDebugMode(sandboxMode);

        try {
            EndpointMap.setHandshakeUrl(server);
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

        activity.runOnUiThread(new Runnable() {

            public void run() {
                if (!isUiAlreadyBuilt) {
                    initBannerView();
                    isUiAlreadyBuilt = true;
                }
            }

        });
    }

    /**
     * Changes only the handshake URL, with the same print-and-continue handling as init, and can
     * be called again after init.
     */
    public void SetServer(String server) {
        try {
            EndpointMap.setHandshakeUrl(server);
            Log.d("AndroidWrapper", "SetServer, Url = " + server);
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * android.R.id.content is the activity's root content frame, so the container is layered over
     * Unity's view rather than inside it.
     */
    protected void initBannerView() {
        FrameLayout bannersViewGroup = activity.findViewById(android.R.id.content);
        bannerLayout = new FrameLayout(activity);
        bannersViewGroup.addView(bannerLayout);
    }

    public void loadNativeAd(final String tag) {
        this.activity.runOnUiThread(new Runnable() {

            public void run() {
                NativeAdConfig.Builder adConfig = new NativeAdConfig.Builder()
                        .setAdViewBuilder(FeedNativeAdView.BUILDER);

                // Each call replaces the stored native ad, and because nativeCallBackListener has
                // empty methods, native loads send no messages back to Unity.
                nativeAd = NativeAdPool.load(activity, tag, adConfig, nativeCallBackListener);
            }

        });
    }

    public void loadVideoBanner(final String adPlace) {
        this.activity.runOnUiThread(new Runnable() {

            public void run() {
                // The third argument is passed to the SDK as true; the ad is stored so
                // showVideoBanner and videoIsReady can reach it once Video_OnBannerLoaded arrives.
                videoBanner = VideoAdPool.load(activity, adPlace, true, videoBannerViewListener);
            }

        });
    }

    /**
     * Does nothing if no video ad was loaded or it is not ready yet, so Unity should wait for the
     * loaded message before calling it.
     */
    public void showVideoBanner() {
        this.activity.runOnUiThread(new Runnable() {

            public void run() {
                if (videoBanner != null && videoBanner.isReady()) {
                    videoBanner.showAd();
                }
            }

        });
    }

    /**
     * Runs on the calling thread and reads the field the load runnable sets, so it returns false
     * until that queued load has run and the SDK reports ready.
     */
    public boolean videoIsReady() {
        return videoBanner != null && videoBanner.isReady();
    }

    /**
     * The SDK loads and shows in one step; the returned ad is still stored so fullscreenIsReady
     * and onUnityApplicationQuit can reach it.
     */
    public void loadAndShowFullscreen(final String adPlace) {
        this.activity.runOnUiThread(new Runnable() {

            public void run() {
                fullScreenBanner = InterstitialAdPool.loadAndShow(activity, adPlace, fullscreenBannerViewListener);
            }

        });
    }

    /**
     * Same storage as loadAndShowFullscreen, only the SDK call differs.
     */
    public void loadAndShowWithDelayFullscreen(final String adPlace) {
        this.activity.runOnUiThread(new Runnable() {

            public void run() {
                fullScreenBanner = InterstitialAdPool.loadAndShowWithDelay(activity, adPlace, fullscreenBannerViewListener);
            }

        });
    }

    /**
     * Loads without showing; pair with showFullscreenBanner after Fullscreen_OnBannerLoaded.
     */
    public void loadFullscreenBanner(final String adPlace) {
        activity.runOnUiThread(new Runnable() {

            public void run() {
                fullScreenBanner = InterstitialAdPool.load(activity, adPlace, fullscreenBannerViewListener);
            }

        });
    }

    /**
     * Silently skipped when no interstitial is stored or it is not yet ready.
     */
    public void showFullscreenBanner() {
        activity.runOnUiThread(new Runnable() {

            public void run() {
                if (fullScreenBanner != null && fullScreenBanner.isReady()) {
                    fullScreenBanner.showAd();
                }
            }

        });
    }

    public boolean fullscreenIsReady() {
        return fullScreenBanner != null && fullScreenBanner.isReady();
    }

    /**
     * bannerVerticalGravity is an android.view.Gravity flag, TOP or BOTTOM from the two public
     * wrappers, which is ORed with the horizontal choice to place the container.
     */
    public void showBanner(final String adPlace, final String bannerSizeAsString, final String horizontalGravityAsString, final boolean autoRotate, final int bannerVerticalGravity) {
        // This null check runs on the calling thread; the destroy it queues runs before the new
        // banner's runnable because both go through runOnUiThread in order.
        if (banner != null) {
            hideBanner();
        }

        Log.d("AndroidWrapper", "bannerSize = " + bannerSizeAsString);
        // Only "320" and "728" give a size; any other string yields null, so the old banner is
        // hidden and no new one is shown.
        final BannerSize bannerSize = bannerSizeFromString(bannerSizeAsString);
        Log.d("AndroidWrapper", "bannerSize = " + bannerSize);
        final HorizontalGravity horizontalGravity = horizontalGravityFromString(horizontalGravityAsString);

        if (bannerSize != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sizes are in dp, for example 320x50, and are converted to pixels so the
                    // container matches the banner on every screen density.
                    Point bannerSizeToPoint = bannerSizeValues(bannerSize);
                    bannerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                            dpToPx(bannerSizeToPoint.x),
                            dpToPx(bannerSizeToPoint.y),
                            calculateGravity(horizontalGravity,bannerVerticalGravity)
                    ));

                    // A banner of an earlier call whose hideBanner was not queued is destroyed
                    // here. The banner is stored before startNewBanner, so hideBanner and the
                    // pause handling can reach it even while it is still loading.
                    hideBanner(banner, bannerLayout);
                    banner = BannerAdPool.load(activity, adPlace, bannerLayout, bannerSize, bannerLoadCallback);
                    // Resumes the new banner and sets auto refresh from autoRotate, so rotation is
                    // chosen per call.
                    startNewBanner(banner, autoRotate);
                }
            });

        }
    }

    /**
     * Destroys and forgets the current banner on the UI thread but leaves the container in place,
     * so a later showBanner can reuse it.
     */
    public void hideBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (banner != null) {
                    banner.onActivityDestroyed();
                    banner = null;
                }
            }
        });
    }

    /**
     * Top and bottom banners share the single banner field, so showing one replaces the other.
     */
    public void showTopBannerWithSize(String adPlace, String bannerSizeAsString, String horizontalGravityAsString, boolean autoRotate) {
        showBanner(adPlace, bannerSizeAsString, horizontalGravityAsString, autoRotate, Gravity.TOP);
    }


    public void hideTopBanner() {
        hideBanner();
    }

    public void showBottomBannerWithSize(String adPlace, String bannerSizeAsString, String horizontalGravityAsString, boolean autoRotate) {
        showBanner(adPlace, bannerSizeAsString, horizontalGravityAsString, autoRotate, Gravity.BOTTOM);
    }

    public void hideBottomBanner() {
        hideBanner();
    }


    private BannerAd createBannerView(BannerSize bannerSize, int verticalGravity, FrameLayout bannersViewGroup,
                                      String adPlace, BannerAdCallback eventCallback) {
        return BannerAdPool.load(activity, adPlace, bannersViewGroup, BannerSize.BANNER_SIZE_320x50, eventCallback);
    }

    /**
     * Null, from an unrecognised string such as "middle", falls back to centred.
     */
    private int calculateGravity(@Nullable HorizontalGravity horizontalGravity, int verticalGravity) {
        horizontalGravity = horizontalGravity == null ? HorizontalGravity.Center : horizontalGravity;
        int horizontalAsInt = 0;
        switch (horizontalGravity) {
            case Left:
                horizontalAsInt = Gravity.LEFT;
                break;

            case Right:
                horizontalAsInt = Gravity.RIGHT;
                break;

            case Center:
                horizontalAsInt = Gravity.CENTER_HORIZONTAL;
                break;
        }
        // Gravity values are bit flags, so RIGHT | BOTTOM, for example, pins the container to the
        // bottom-right corner of the content frame.
        return horizontalAsInt | verticalGravity;
    }

    /**
     * Scales by the screen's display metrics, for example 50 dp at density 1.5 gives 75 px and at
     * 2.0 gives 100 px.
     */
    public int dpToPx(int dp) {
        Resources r = activity.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        // The cast truncates, so 50 dp at density 1.33 gives 66.5, which becomes 66 px.
        return (int)px;
    }

    /**
     * Exact, case-sensitive match on the width only; "320x50" or " 320" return null.
     */
    protected BannerSize bannerSizeFromString(@NonNull String unitySize) {
        BannerSize bannerSize = null;
        if (unitySize.equals("320")) {
            bannerSize = BannerSize.BANNER_SIZE_320x50;
        } else if (unitySize.equals("728")) {
            bannerSize = BannerSize.BANNER_SIZE_728x90;
        }

        return bannerSize;
    }

    /**
     * Maps each supported size to its dp width and height, matching the SDK size names.
     */
    protected Point bannerSizeValues(BannerSize bannerSize) {
        Point bannerSizeValues = null;
        switch (bannerSize) {
            case BANNER_SIZE_320x50:
                bannerSizeValues = new Point(320, 50);
                break;
            case BANNER_SIZE_728x90:
                bannerSizeValues = new Point(728, 90);
                break;
        }

        return bannerSizeValues;
    }

    /**
     * Case-insensitive, so "LEFT" and "Left" both map to Left; anything else returns null.
     */
    @Nullable
    protected HorizontalGravity horizontalGravityFromString(@NonNull String horizontalGravityAsString) {
        HorizontalGravity horizontalGravity = null;
        if ("left".equalsIgnoreCase(horizontalGravityAsString)) {
            horizontalGravity = HorizontalGravity.Left;
        } else if ("right".equalsIgnoreCase(horizontalGravityAsString)) {
            horizontalGravity = HorizontalGravity.Right;
        } else if ("center".equalsIgnoreCase(horizontalGravityAsString)) {
            horizontalGravity = HorizontalGravity.Center;
        }

        return horizontalGravity;
    }

    protected enum HorizontalGravity {
        Left, Center, Right
    }

    private void startNewBanner(BannerAd bannerView, boolean autoRotate) {
        bannerView.onActivityResumed();
        bannerView.setAutoRefreshEnabled(autoRotate);
    }

    /**
     * Destroys the banner only when both the banner and its container exist; the caller still
     * holds the reference and replaces it afterwards.
     */
    private void hideBanner(BannerAd bannerView, ViewGroup bannersViewGroup) {
        if (bannerView != null && bannersViewGroup != null) {
            bannerView.onActivityDestroyed();
        }
    }

    /**
     * ResponseStatus.EMPTY means no ad was available and is reported separately from other load
     * failures; onAdOpened sends nothing.
     */
    protected InterstitialAdCallback fullscreenBannerViewListener = new InterstitialAdCallback() {

        public void onAdLoaded(@NonNull InterstitialAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Fullscreen_OnBannerLoaded", "");
        }

        public void onAdFailed(@NonNull InterstitialAd ad, ResponseStatus response) {
            if (ResponseStatus.EMPTY == response) {
                UnityPlayer.UnitySendMessage("Privito", "Fullscreen_OnBannerNoAd", "");
            } else {
                UnityPlayer.UnitySendMessage("Privito", "Fullscreen_OnBannerLoadError", "");
            }
        }

        public void onAdOpened(@NonNull InterstitialAd ad) {
        }

        public void onAdClosed(@NonNull InterstitialAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Fullscreen_OnBannerClose", "");
        }

        public void onAdClicked(@NonNull InterstitialAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Fullscreen_OnBannerClick", "");
        }

    };

    /**
     * Reports each video event to Unity, with EMPTY again split from other failures; a click is
     * reported under the message name shown.
     */
    protected VideoAdCallback videoBannerViewListener = new VideoAdCallback() {

        public void onAdLoaded(@NonNull VideoAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Video_OnBannerLoaded", "");
        }

        public void onAdFailed(@NonNull VideoAd ad, ResponseStatus response) {
            if (response == ResponseStatus.EMPTY) {
                UnityPlayer.UnitySendMessage("Privito", "Video_OnBannerNoAd", "");
            } else {
                UnityPlayer.UnitySendMessage("Privito", "Video_OnBannerLoadError", "");
            }
        }

        public void onAdClosed(@NonNull VideoAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Video_OnBannerClose", "");
        }

        public void onAdOpened(@NonNull VideoAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Video_OnBannerOpen", "");
        }

        public void onAdCompleted(@NonNull VideoAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Video_OnVideoCompleted", "");
        }

        public void onAdClicked(@NonNull VideoAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Video_OnVideoStarteds", "");
        }

    };

    /**
     * All methods are empty, so native ad events never reach Unity.
     */
    protected NativeAdCallback nativeCallBackListener = new NativeAdCallback() {

        public void onAdLoaded(@NonNull NativeAd ad) {

        }

        public void onAdFailed(@NonNull NativeAd ad, @NonNull ResponseStatus response) {

        }

        public void onAdOpened(@NonNull NativeAd ad) {

        }

        public void onAdClicked(@NonNull NativeAd ad) {

        }

        public void onAdClosed(@NonNull NativeAd ad) {

        }

        public void onAdCompleted(@NonNull NativeAd ad) {

        }

    };

    /**
     * Shared by top and bottom banners, so both send the same Top_ messages; open and close send
     * nothing.
     */
    private final BannerAdCallback bannerLoadCallback = new BannerAdCallback() {

        public void onAdLoaded(@NonNull BannerAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Top_OnBannerLoaded", "");
        }

        public void onAdFailed(@NonNull BannerAd ad, ResponseStatus response) {
            if (ResponseStatus.EMPTY == response) {
                UnityPlayer.UnitySendMessage("Privito", "Top_OnBannerNoAd", "");
            } else {
                UnityPlayer.UnitySendMessage("Privito", "Top_OnBannerLoadError", "");
            }
        }

        public void onAdOpened(@NonNull BannerAd ad) {
        }

        public void onAdClosed(@NonNull BannerAd ad) {
        }

        public void onAdClicked(@NonNull BannerAd ad) {
            UnityPlayer.UnitySendMessage("Privito", "Top_OnBannerClick", "");
        }

    };

    /**
     * Unity passes an int: 0 is male, 1 is female, and 2 or any other value, for example -1,
     * becomes OTHER.
     */
    public void setUserGender(int gender) {
        Gender userGender;

        switch (gender) {
            case 0:
                userGender = Gender.MALE;
                break;
            case 1:
                userGender = Gender.FEMALE;
                break;
            case 2:
            default:
                userGender = Gender.OTHER;
        }

        System.out.println("Gender is (as int):" + gender);
        System.out.println("Gender is:" + userGender);
        Privito.setUserGender(userGender);
    }

    /**
     * Null or empty input leaves interests unchanged at the SDK.
     */
    public void setUserInterests(String userInterests) {
        if (userInterests != null && !userInterests.isEmpty()) {
            // Items are not trimmed, so "sports, music" gives "sports" and " music"; split drops
            // trailing empty strings, so "," gives an empty array.
            String[] interests = userInterests.split(",");
            // Guards the "," case, where split returns no items and nothing is sent.
            if (interests.length > 0) {
                Privito.setUserInterests(Arrays.asList(interests));
            }
        }
    }


    public void onUnityApplicationFocus(boolean hasFocus) {

    }

    /**
     * Pause and resume are forwarded to the banner only; stored video and interstitial ads are not
     * notified.
     */
    public void onUnityApplicationPause(final boolean pause) {
        Log.d("AndroidWrapper", "onUnityApplicationPause, pause = true");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pause) {
                    Log.d("AndroidWrapper", "onActivityPaused");
                    if (banner != null) {
                        banner.onActivityPaused();
                    }
                } else {
                    Log.d("AndroidWrapper", "onActivityResumed");
                    if (banner != null) {
                        banner.onActivityResumed();
                    }
                }
            }
        });
    }

    /**
     * Destroys the current banner and interstitial on the UI thread; the video and native ads are
     * not passed to the SDK here.
     */
    public void onUnityApplicationQuit() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (banner != null) {
                    banner.onActivityDestroyed();
                }
                if (fullScreenBanner != null) {
                    fullScreenBanner.onActivityDestroyed();
                }
            }
        });
    }

}
