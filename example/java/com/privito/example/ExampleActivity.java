/*
 * Demonstrates the ad SDK's calls from a single activity that puts banner, native, asset and
 * in-feed ads into one FrameLayout. Most load methods first call release, which tears down
 * whichever banner, native, assets or stream ad is held and empties the container, then build new
 * views and ask a pool class for the ad with one of the shared callback objects. The callbacks
 * record events through log, and the assets callback also builds the app's own views once assets
 * arrive. onResume and onPause pass on to the banner and native ad, and onDestroy releases. events
 * is static, so other code can wait for a named callback by counting entries in it.
 */
package com.privito.example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privito.sdk.Privito;
import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.banner.BannerAdPool;
import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.interstitial.InterstitialAdPool;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.listeners.InterstitialAdCallback;
import com.privito.sdk.listeners.VideoAdCallback;
import com.privito.sdk.listeners.NativeAssetsAdCallback;
import com.privito.sdk.listeners.StreamNativeAdCallback;
import com.privito.sdk.nativead.ListNativeAdView;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdConfig;
import com.privito.sdk.nativead.NativeAdPool;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.nativead.NativeAssetsAd;
import com.privito.sdk.nativead.NativeAssetsAdPool;
import com.privito.sdk.nativead.StreamAdBaseAdapter;
import com.privito.sdk.nativead.model.NativeAssets;
import com.privito.sdk.nativead.recyclerview.StreamAdRecyclerAdapter;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.admob.AdMobMediation;
import com.privito.sdk.mediation.admob.DoubleClickAdxMediation;
import com.privito.sdk.mediation.facebook.FacebookMediation;
import com.privito.sdk.video.VideoAd;
import com.privito.sdk.video.VideoAdPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's example app: one screen with a container, using the SDK's public API and logging every callback.
 * An ad that another takes the place of is released, and the screen's lifecycle is handed to the ads it shows.
 */
public class ExampleActivity extends Activity {

    /**
     * Static, so it collects events from every instance of this activity, not just one screen. The
     * synchronized wrapper guards single calls such as add, but iteration is not guarded, so
     * readers should copy the list before scanning it.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Every ad view and list is added here. release calls removeAllViews on it, so it must be set
     * by onCreate before any load method runs.
     */
    public FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the banner and the single native ad are told about resume and pause. Interstitial,
        // video, assets and stream ads get no lifecycle calls here.
        if (banner != null) {
            banner.onActivityResumed();
        }
        if (nativeAd != null) {
            nativeAd.onActivityResumed();
        }
    }

    @Override
    protected void onPause() {
        // Ads are paused before super.onPause, the reverse of onResume, where they resume after
        // super.
        if (banner != null) {
            banner.onActivityPaused();
        }
        if (nativeAd != null) {
            nativeAd.onActivityPaused();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releasing before super.onDestroy lets the ads hear of destruction while the activity is
        // still whole.
        release();
        super.onDestroy();
    }

    /** Takes the ad on screen away and releases it, before another takes its place. */
    public void release() {
        // Banners and stream adapters get onActivityDestroyed while the two native kinds get
        // destroy. The interstitial and video fields are not touched, so they outlive a release.
        if (banner != null) {
            banner.onActivityDestroyed();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (nativeAssetsAd != null) {
            nativeAssetsAd.destroy();
        }
        if (streamList != null) {
            streamList.onActivityDestroyed();
        }
        if (streamRecycler != null) {
            streamRecycler.onActivityDestroyed();
        }
        // Nulling the fields keeps onResume and onPause from reaching released ads and makes a
        // second release a no-op apart from clearing the container.
        banner = null;
        nativeAd = null;
        nativeAssetsAd = null;
        streamList = null;
        streamRecycler = null;
        container.removeAllViews();
    }

    // region Banner (A2) and interstitial (A3)
    public BannerAd banner;
    /**
     * The holder the banner draws into, sized by loadBanner; kept public so its children can be
     * reached.
     */
    public FrameLayout bannerView;
    public InterstitialAd interstitial;

    /**
     * One instance is shared by every banner load, so a logged event does not tell which load it
     * came from.
     */
    private final BannerAdCallback bannerCallback = new BannerAdCallback() {
        @Override
        public void onAdLoaded(@NonNull BannerAd ad) {
            log("Banner onAdLoaded");
        }

        @Override
        public void onAdFailed(@NonNull BannerAd ad, @NonNull ResponseStatus responseStatus) {
            // The status is appended through its string form, so code waiting on events must match
            // that exact text.
            log("Banner onAdFailed " + responseStatus);
        }

        @Override
        public void onAdClicked(@NonNull BannerAd ad) {
            log("Banner onAdClicked");
        }

        @Override
        public void onAdOpened(@NonNull BannerAd ad) {
            log("Banner onAdOpened");
        }

        @Override
        public void onAdClosed(@NonNull BannerAd ad) {
            log("Banner onAdClosed");
        }
    };

    private final InterstitialAdCallback interstitialCallback = new InterstitialAdCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd ad) {
            log("Interstitial onAdLoaded");
        }

        @Override
        public void onAdFailed(@NonNull InterstitialAd ad, @NonNull ResponseStatus responseStatus) {
            log("Interstitial onAdFailed " + responseStatus);
        }

        @Override
        public void onAdClicked(@NonNull InterstitialAd ad) {
            log("Interstitial onAdClicked");
        }

        @Override
        public void onAdOpened(@NonNull InterstitialAd ad) {
            log("Interstitial onAdOpened");
        }

        @Override
        public void onAdClosed(@NonNull InterstitialAd ad) {
            log("Interstitial onAdClosed");
        }
    };

    /** Loads a banner into a view of its size at the bottom of the screen; it shows itself once loaded. */
    public void loadBanner(String adUnitId, BannerSize size) {
        // BannerSize is in dp and the layout needs pixels: 320x50 at density 2.0 gives 640x100,
        // and at 1.5 gives 480x75. The int cast truncates any fraction.
        float density = getResources().getDisplayMetrics().density;
        // The old banner and its holder leave the container before the new holder is added, so
        // only one banner is ever on screen.
        release();
        bannerView = new FrameLayout(this);
        container.addView(bannerView, new FrameLayout.LayoutParams((int) (size.width * density),
                (int) (size.height * density), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // The pool returns the ad at once. Loading and showing go on after this, reported through
        // bannerCallback.
        banner = BannerAdPool.load(this, adUnitId, bannerView, size, bannerCallback);
    }

    public void loadInterstitial(String adUnitId) {
        // No release here: a new load only replaces the reference, and the previous interstitial
        // is not closed or destroyed.
        interstitial = InterstitialAdPool.load(this, adUnitId, interstitialCallback);
    }

    public void loadAndShowInterstitial(String adUnitId) {
        interstitial = InterstitialAdPool.loadAndShow(this, adUnitId, interstitialCallback);
    }

    /** Shows the interstitial once loaded and the server's delayInterval has passed. */
    public void loadAndShowInterstitialWithDelay(String adUnitId) {
        interstitial = InterstitialAdPool.loadAndShowWithDelay(this, adUnitId, interstitialCallback);
    }

    public void showInterstitial() {
        // isReady is asked twice, once for the log and once for the check. When it is not ready,
        // nothing is shown and only the log line records the attempt.
        log("Interstitial isReady " + interstitial.isReady());
        if (interstitial.isReady()) {
            interstitial.showAd();
        }
    }

    // endregion

    // region Video (A4)
    public VideoAd video;

    /**
     * Like the other callbacks but with onAdCompleted, logged when playback reaches the end.
     */
    private final VideoAdCallback videoCallback = new VideoAdCallback() {
        @Override
        public void onAdLoaded(@NonNull VideoAd videoAd) {
            log("Video onAdLoaded");
        }

        @Override
        public void onAdFailed(@NonNull VideoAd videoAd, @NonNull ResponseStatus responseStatus) {
            log("Video onAdFailed " + responseStatus);
        }

        @Override
        public void onAdClicked(@NonNull VideoAd videoAd) {
            log("Video onAdClicked");
        }

        @Override
        public void onAdOpened(@NonNull VideoAd videoAd) {
            log("Video onAdOpened");
        }

        @Override
        public void onAdClosed(@NonNull VideoAd videoAd) {
            log("Video onAdClosed");
        }

        @Override
        public void onAdCompleted(@NonNull VideoAd videoAd) {
            log("Video onAdCompleted");
        }
    };

    /** Loads a video ad with a close button; showVideo plays it once it is ready. */
    public void loadVideo(String adUnitId) {
        video = VideoAdPool.load(this, adUnitId, true, videoCallback);
    }

    public void loadAndShowVideo(String adUnitId) {
        // Passes the same true flag as loadVideo, but the pool shows the ad itself once loaded
        // instead of waiting for showVideo.
        video = VideoAdPool.loadAndShow(this, adUnitId, true, videoCallback);
    }

    public void showVideo() {
        // Same pattern as showInterstitial: play only when ready, otherwise just log the state.
        log("Video isReady " + video.isReady());
        if (video.isReady()) {
            video.showAd();
        }
    }

    // endregion

    // region Native (A5, A6, A7)
    public NativeAd nativeAd;
    public NativeAssetsAd nativeAssetsAd;
    public TextView assetsTitle;
    public ImageView assetsAdChoice;
    public StreamAdBaseAdapter streamList;
    public StreamAdRecyclerAdapter streamRecycler;
    /**
     * The list and recycler views are kept so their rows can be inspected after ads have been
     * placed into them.
     */
    public ListView listView;
    public RecyclerView recyclerView;

    /**
     * A StreamNativeAdCallback, so the same object serves single native ads and both stream
     * adapters. onStreamAdLoadFailed applies only to the stream case.
     */
    private final StreamNativeAdCallback nativeCallback = new StreamNativeAdCallback() {
        @Override
        public void onAdLoaded(@NonNull NativeAd ad) {
            log("Native onAdLoaded");
        }

        @Override
        public void onAdFailed(@NonNull NativeAd ad, @NonNull ResponseStatus responseStatus) {
            log("Native onAdFailed " + responseStatus);
        }

        @Override
        public void onAdClicked(@NonNull NativeAd ad) {
            log("Native onAdClicked");
        }

        @Override
        public void onAdOpened(@NonNull NativeAd ad) {
            log("Native onAdOpened");
        }

        @Override
        public void onAdClosed(@NonNull NativeAd ad) {
            log("Native onAdClosed");
        }

        @Override
        public void onAdCompleted(@NonNull NativeAd ad) {
            log("Native onAdCompleted");
        }

        @Override
        public void onStreamAdLoadFailed() {
            log("Native onStreamAdLoadFailed");
        }
    };

    private final NativeAssetsAdCallback nativeAssetsCallback = new NativeAssetsAdCallback() {
        @Override
        public void onAdLoaded(@NonNull NativeAssetsAd ad, @NonNull NativeAssets assets) {
            log("NativeAssets onAdLoaded " + assets.getTitle());
            // showNativeAssets reads the nativeAssetsAd field, so this relies on loadNativeAssets
            // having stored the ad before the callback fires.
            showNativeAssets(assets);
        }

        @Override
        public void onAdFailed(@NonNull NativeAssetsAd ad, @NonNull ResponseStatus responseStatus) {
            log("NativeAssets onAdFailed " + responseStatus);
        }

        @Override
        public void onAdClicked(@NonNull NativeAssetsAd ad) {
            log("NativeAssets onAdClicked");
        }

        @Override
        public void onAdOpened(@NonNull NativeAssetsAd ad) {
            log("NativeAssets onAdOpened");
        }
    };

    /** Loads a native ad into a view of the builder's kind (FeedNativeAdView.BUILDER, ...). */
    public void loadNative(String adUnitId, NativeAdView.Builder builder) {
        release();
        // The builder decides which view class renderAdView will produce later; nothing is put on
        // screen until showNative.
        nativeAd = NativeAdPool.load(this, adUnitId, new NativeAdConfig.Builder().setAdViewBuilder(builder), nativeCallback);
    }

    /** Renders the loaded ad into its view and shows it; the ad must hear onActivityResumed first. */
    public void showNative() {
        nativeAd.onActivityResumed();
        // renderAdView can return null, and then nothing is added and the container stays empty.
        NativeAdView view = nativeAd.renderAdView();
        if (view != null) {
            container.addView(view);
        }
    }

    public void loadNativeAssets(String adUnitId) {
        release();
        nativeAssetsAd = NativeAssetsAdPool.load(this, adUnitId, nativeAssetsCallback);
    }

    /** Shows the assets in the app's own views and registers them for impression and click. */
    private void showNativeAssets(NativeAssets assets) {
        // A vertical stack of title, image and ad-choice icon, in that order.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        assetsTitle = new TextView(this);
        assetsTitle.setText(assets.getTitle());
        ImageView image = new ImageView(this);
        // A missing image or ad-choice leaves its ImageView with a null drawable rather than
        // failing.
        image.setImageDrawable(assets.getImage() != null ? assets.getImage().getDrawable() : null);
        assetsAdChoice = new ImageView(this);
        assetsAdChoice.setImageDrawable(assets.getAdChoice() != null ? assets.getAdChoice().getIcon().getDrawable() : null);
        layout.addView(assetsTitle);
        layout.addView(image);
        layout.addView(assetsAdChoice);
        container.addView(layout);
        // The whole layout counts for impressions, but only the title and image count as ad
        // clicks. The ad-choice icon is registered on its own, so a tap on it takes the ad-choice
        // path instead.
        nativeAssetsAd.registerViewForImpression(layout);
        nativeAssetsAd.registerViewsForClick(Arrays.<View>asList(assetsTitle, image));
        nativeAssetsAd.registerAdChoiceViewForClick(assetsAdChoice);
    }

    /** A ListView of the items with ads placed by the ad unit's IN_FEED settings. */
    public void showNativeList(String adUnitId, List<String> items) {
        release();
        // The ArrayAdapter only supplies the app's rows. The stream adapter wraps it and adds ad
        // rows at the positions the ad unit sets.
        streamList = new StreamAdBaseAdapter.Builder()
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items))
                .setAdUnitId(adUnitId)
                .setViewBuilder(ListNativeAdView.BUILDER)
                .setNativeAdCallback(nativeCallback)
                .build(this);
        listView = new ListView(this);
        // The ListView gets the wrapping adapter, so its positions and getCount include ad rows:
        // 12 items with 2 ads give a count of 14.
        listView.setAdapter(streamList);
        container.addView(listView);
        // Ads are requested only after the list is attached, so the rows they add can appear in a
        // live view.
        streamList.loadAd();
    }

    /** A RecyclerView of the items with ads placed by the ad unit's IN_FEED settings. */
    public void showNativeRecycler(String adUnitId, final List<String> items) {
        release();
        // Each row is a bare TextView. items is captured as final, so getItemCount and binding
        // follow the caller's list.
        RecyclerView.Adapter<RecyclerView.ViewHolder> itemAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        // The recycler builder takes the callback through setEventCallback, while the list builder
        // uses setNativeAdCallback; both get the same object.
        streamRecycler = new StreamAdRecyclerAdapter.Builder()
                .setAdapter(itemAdapter)
                .setAdUnitId(adUnitId)
                .setViewBuilder(ListNativeAdView.BUILDER)
                .setEventCallback(nativeCallback)
                .build(this);
        recyclerView = new RecyclerView(this);
        // Without a layout manager a RecyclerView lays out no rows at all.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(streamRecycler);
        container.addView(recyclerView);
        streamRecycler.loadAd();
    }
    // endregion

    // region Mediation (A8)
    /** Registers the client networks, as an app that ships their SDKs does once at start. */
    public static void registerMediation() {
        // Adds the AdMob, DoubleClick AdX and Facebook adapters to the SDK's static registry, so
        // they apply to every later load in the process.
        Privito.addMediationAdapter(new AdMobMediation());
        Privito.addMediationAdapter(new DoubleClickAdxMediation());
        Privito.addMediationAdapter(new FacebookMediation());
    }

    // endregion

    // region Insights (A1, A12)
    /**
     * Points insights at the server's configuration URL. Privito.setInsightsEndpoint is private and
     * kept (@Keep) for the host, which calls it by reflection.
     */
    public static void setInsightsEndpoint(String configUrl) throws ReflectiveOperationException {
        // getDeclaredMethod finds the private method, which getMethod would not; it throws
        // NoSuchMethodException if no such method exists.
        Method setEndpoint = Privito.class.getDeclaredMethod("setInsightsEndpoint", String.class);
        setEndpoint.setAccessible(true);
        // The null target works because the method is static; any exception it throws arrives
        // wrapped in an InvocationTargetException.
        setEndpoint.invoke(null, configUrl);
        log("Insights endpoint " + configUrl);
    }

    /** What the app's Application.onCreate does: from then on each activity's resume and pause is a signal. */
    public static void startInsights(Application application, String configUrl) throws ReflectiveOperationException {
        // The endpoint is set before onApplicationCreated so that insights begin with the
        // configuration URL already in place.
        setInsightsEndpoint(configUrl);
        Privito.onApplicationCreated(application);
        log("Insights started");
    }

    // endregion

    public static void log(String event) {
        // Each event goes to standard output with an "[app]" prefix and is also kept in events for
        // waiters to count.
        System.out.println("[app] " + event);
        events.add(event);
    }
}
