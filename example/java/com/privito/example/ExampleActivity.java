package com.privito.example;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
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
import com.privito.sdk.nativead.DynamicNativeAdView;
import com.privito.sdk.nativead.FeedNativeAdView;
import com.privito.sdk.nativead.GridNativeAdView;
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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's example app: one screen with a container, using the SDK's public API and logging every callback.
 */
public class ExampleActivity extends Activity {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
    }

    // region Banner (A2) and interstitial (A3)
    public BannerAd banner;
    public FrameLayout bannerView;
    public InterstitialAd interstitial;

    private final BannerAdCallback bannerCallback = new BannerAdCallback() {
        @Override
        public void onAdLoaded(@NonNull BannerAd ad) {
            log("Banner onAdLoaded");
        }

        @Override
        public void onAdFailed(@NonNull BannerAd ad, @NonNull ResponseStatus responseStatus) {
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
        float density = getResources().getDisplayMetrics().density;
        bannerView = new FrameLayout(this);
        container.removeAllViews();
        container.addView(bannerView, new FrameLayout.LayoutParams((int) (size.width * density),
                (int) (size.height * density), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        banner = BannerAdPool.load(this, adUnitId, bannerView, size, bannerCallback);
    }

    public void hideBanner() {
        banner.onActivityDestroyed();
    }

    public void loadInterstitial(String adUnitId) {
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
        log("Interstitial isReady " + interstitial.isReady());
        if (interstitial.isReady()) {
            interstitial.showAd();
        }
    }

    /**
     * Every banner and interstitial job in turn, on the example inventory of the server at base: a
     * 320x50 banner (GET_SERVER_AD), seen and tapped (the creative's mraid.open, played through the
     * page's bridge), a 728x90 one, hidden; no fill; an interstitial loaded, shown and closed, then
     * loadAndShow and loadAndShowWithDelay.
     */
    public void bannerPart(String base) {
        loadBanner("example-banner", BannerSize.BANNER_SIZE_320x50);
        await("Banner onAdOpened");
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) bannerView.getChildAt(0)).getChildAt(0);
        ((com.privito.sdk.mraid.MRAIDView.Bridge) org.robolectric.Shadows.shadowOf(page).getJavascriptInterface("mraidBridge"))
                .call("open", base + "/track/landing/banner-1");
        await("Banner onAdClicked");
        loadBanner("example-banner", BannerSize.BANNER_SIZE_728x90);
        await("Banner onAdOpened");
        hideBanner();
        loadBanner("example-unfilled", BannerSize.BANNER_SIZE_320x50);
        await("Banner onAdFailed EMPTY");
        hideBanner();
        loadInterstitial("example-interstitial");
        await("Interstitial onAdLoaded");
        showInterstitial();
        await("Interstitial onAdOpened");
        closeInterstitial();
        loadAndShowInterstitial("example-interstitial");
        await("Interstitial onAdOpened");
        closeInterstitial();
        loadAndShowInterstitialWithDelay("example-interstitial");
        await("Interstitial onAdOpened");
        closeInterstitial();
    }

    private void closeInterstitial() {
        Run.activities.get(Run.activities.size() - 1).findViewById(com.privito.sdk.R.id.amp_vast_close).performClick();
        await("Interstitial onAdClosed");
    }
    // endregion

    // region Video (A4)
    public VideoAd video;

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
        video = VideoAdPool.loadAndShow(this, adUnitId, true, videoCallback);
    }

    public void showVideo() {
        log("Video isReady " + video.isReady());
        if (video.isReady()) {
            video.showAd();
        }
    }

    /** Robolectric's media player has no decoder: the device is told the example video's length. */
    public static void declareVideo(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * Every video job in turn, on the example inventory of the server at base: load and show an
     * inline VAST, tap it, watch it to the end and close it; load and show a wrapper; a GET_SERVER_AD
     * ad; a VAST with no playable media; no fill.
     */
    public void videoPart(String base) {
        declareVideo(base + "/files/video.mp4", 1000);
        loadVideo("example-video");
        await("Video onAdLoaded");
        showVideo();
        await("Video onAdOpened");
        Run.until(() -> !Run.activities.isEmpty(), 10000);
        await("Video onAdCompleted");
        Run.activities.get(Run.activities.size() - 1).findViewById(com.privito.sdk.R.id.amp_vast_close).performClick();
        await("Video onAdClosed");
        for (String adUnitId : Arrays.asList("example-video-wrapper", "example-video-server")) {
            int players = Run.activities.size();
            loadAndShowVideo(adUnitId);
            await("Video onAdCompleted");
            Run.activities.get(players).findViewById(com.privito.sdk.R.id.amp_vast_close).performClick();
            await("Video onAdClosed");
        }
        // A tap opens the click-through; after a click the ad reports nothing more, as written.
        int players = Run.activities.size();
        loadAndShowVideo("example-video");
        Run.until(() -> Run.activities.size() > players, 10000);
        View close = Run.activities.get(players).findViewById(com.privito.sdk.R.id.amp_vast_close);
        ((View) close.getParent()).performClick();
        await("Video onAdClicked");
        close.performClick();
        loadVideo("example-video-nomedia");
        await("Video onAdFailed ERROR");
        loadVideo("example-video-empty");
        await("Video onAdFailed EMPTY");
    }

    /** Runs the app until the event is logged once more than before. */
    private static void await(String event) {
        int before = Collections.frequency(new ArrayList<>(events), event);
        Run.until(() -> Collections.frequency(new ArrayList<>(events), event) > before, 10000);
    }
    // endregion

    // region Native (A5, A6, A7)
    public NativeAd nativeAd;
    public NativeAssetsAd nativeAssetsAd;
    public TextView assetsTitle;
    public ImageView assetsAdChoice;
    public StreamAdBaseAdapter streamList;
    public StreamAdRecyclerAdapter streamRecycler;
    public ListView listView;
    public RecyclerView recyclerView;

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
        nativeAd = NativeAdPool.load(this, adUnitId, new NativeAdConfig.Builder().setAdViewBuilder(builder), nativeCallback);
    }

    /** Renders the loaded ad into its view and shows it; the ad must hear onActivityResumed first. */
    public void showNative() {
        nativeAd.onActivityResumed();
        NativeAdView view = nativeAd.renderAdView();
        container.removeAllViews();
        if (view != null) {
            container.addView(view);
        }
    }

    public void loadNativeAssets(String adUnitId) {
        nativeAssetsAd = NativeAssetsAdPool.load(this, adUnitId, nativeAssetsCallback);
    }

    /** Shows the assets in the app's own views and registers them for impression and click. */
    private void showNativeAssets(NativeAssets assets) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        assetsTitle = new TextView(this);
        assetsTitle.setText(assets.getTitle());
        ImageView image = new ImageView(this);
        image.setImageDrawable(assets.getImage() != null ? assets.getImage().getDrawable() : null);
        assetsAdChoice = new ImageView(this);
        assetsAdChoice.setImageDrawable(assets.getAdChoice() != null ? assets.getAdChoice().getIcon().getDrawable() : null);
        layout.addView(assetsTitle);
        layout.addView(image);
        layout.addView(assetsAdChoice);
        container.removeAllViews();
        container.addView(layout);
        nativeAssetsAd.registerViewForImpression(layout);
        nativeAssetsAd.registerViewsForClick(Arrays.<View>asList(assetsTitle, image));
        nativeAssetsAd.registerAdChoiceViewForClick(assetsAdChoice);
    }

    /** A ListView of the items with ads placed by the ad unit's IN_FEED settings. */
    public void showNativeList(String adUnitId, List<String> items) {
        streamList = new StreamAdBaseAdapter.Builder()
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items))
                .setAdUnitId(adUnitId)
                .setViewBuilder(ListNativeAdView.BUILDER)
                .setNativeAdCallback(nativeCallback)
                .build(this);
        listView = new ListView(this);
        listView.setAdapter(streamList);
        container.removeAllViews();
        container.addView(listView);
        streamList.loadAd();
    }

    /** A RecyclerView of the items with ads placed by the ad unit's IN_FEED settings. */
    public void showNativeRecycler(String adUnitId, final List<String> items) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> itemAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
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
        streamRecycler = new StreamAdRecyclerAdapter.Builder()
                .setAdapter(itemAdapter)
                .setAdUnitId(adUnitId)
                .setViewBuilder(ListNativeAdView.BUILDER)
                .setEventCallback(nativeCallback)
                .build(this);
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(streamRecycler);
        container.removeAllViews();
        container.addView(recyclerView);
        streamRecycler.loadAd();
    }
    /**
     * Every native job in turn, on the example inventory: a feed view shown, seen and tapped; the
     * list and grid views; a view built from the server's template; a native video; assets in the
     * app's own views; ads placed in a ListView and in a RecyclerView.
     */
    public void nativePart(String base) {
        // Robolectric's media player has no decoder: every video is told to last a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        loadNative("example-native", FeedNativeAdView.BUILDER);
        await("Native onAdLoaded");
        showNative();
        await("Native onAdOpened");
        nativeAd.getAdView().getTitleView().performClick();
        await("Native onAdClicked");
        for (NativeAdView.Builder builder : Arrays.asList(ListNativeAdView.BUILDER, GridNativeAdView.BUILDER)) {
            loadNative("example-native", builder);
            await("Native onAdLoaded");
            showNative();
        }
        loadNative("example-native-dynamic", DynamicNativeAdView.BUILDER);
        await("Native onAdLoaded");
        showNative();
        loadNative("example-native-video", FeedNativeAdView.BUILDER);
        await("Native onAdLoaded");
        showNative();
        await("Native onAdCompleted");

        loadNativeAssets("example-native-assets");
        await("NativeAssets onAdOpened");
        assetsTitle.performClick();
        await("NativeAssets onAdClicked");
        assetsAdChoice.performClick();

        List<String> items = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            items.add("Item " + i);
        }
        showNativeList("example-native-stream", items);
        Run.until(() -> listView.getCount() > items.size() + 1, 10000);
        Run.forMs(500);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            rows.add(streamList.getItem(i) instanceof NativeAd ? "[ad]" : String.valueOf(streamList.getItem(i)));
        }
        log("Native ListView rows " + rows);
        showNativeRecycler("example-native-stream", items);
        Run.until(() -> streamRecycler.getItemCount() > items.size() + 1, 10000);
        Run.forMs(500);
        rows.clear();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            rows.add(row instanceof NativeAdView ? "[ad]" : ((TextView) row).getText().toString());
        }
        log("Native RecyclerView rows on screen " + rows);
    }
    // endregion

    // region Mediation (A8)
    /** Registers the client networks, as an app that ships their SDKs does once at start. */
    public static void registerMediation() {
        Privito.addMediationAdapter(new AdMobMediation());
        Privito.addMediationAdapter(new DoubleClickAdxMediation());
        Privito.addMediationAdapter(new FacebookMediation());
    }

    /**
     * Every mediation job in turn, on the example inventory, served by the AdMob and Facebook
     * stand-ins: a banner through AdMob, seen and tapped; an interstitial through Facebook, shown
     * and closed; the same interstitial again when Facebook has no fill, so AdMob serves it; a
     * native ad through AdMob, shown, seen and tapped.
     */
    public void mediationPart() {
        registerMediation();
        loadBanner("example-mediation-banner", BannerSize.BANNER_SIZE_320x50);
        await("Banner onAdOpened");
        bannerView.getChildAt(0).performClick();
        await("Banner onAdClicked");
        loadAndShowInterstitial("example-mediation-interstitial");
        await("Interstitial onAdOpened");
        getWindow().getDecorView().findViewWithTag("facebook-interstitial-close").performClick();
        await("Interstitial onAdClosed");
        com.facebook.ads.AdSettings.failNextLoad(com.facebook.ads.AdError.NO_FILL_ERROR_CODE);
        loadAndShowInterstitial("example-mediation-interstitial");
        await("Interstitial onAdOpened");
        getWindow().getDecorView().findViewWithTag("admob-interstitial").performClick();
        await("Interstitial onAdClicked");
        loadNative("example-mediation-native", FeedNativeAdView.BUILDER);
        await("Native onAdLoaded");
        showNative();
        await("Native onAdOpened");
        nativeAd.getAdView().getCallToActionView().performClick();
        await("Native onAdClicked");
    }
    // endregion

    // region Insights (A1, A12)
    /** Set by a host without lifecycle callbacks: the activity hands its resume and pause to the SDK. */
    public static boolean insightsHooks;

    /**
     * Points insights at the server's configuration URL. Privito.setInsightsEndpoint is private and
     * kept (@Keep) for the host, which calls it by reflection.
     */
    public static void setInsightsEndpoint(String configUrl) throws ReflectiveOperationException {
        Method setEndpoint = Privito.class.getDeclaredMethod("setInsightsEndpoint", String.class);
        setEndpoint.setAccessible(true);
        setEndpoint.invoke(null, configUrl);
        log("Insights endpoint " + configUrl);
    }

    /** What the app's Application.onCreate does: from then on each activity's resume and pause is a signal. */
    public static void startInsights(Application application, String configUrl) throws ReflectiveOperationException {
        setInsightsEndpoint(configUrl);
        Privito.onApplicationCreated(application);
        log("Insights started");
    }

    /**
     * Insights' pass: a screen of the app resumes (the first run fetches the configuration), the
     * screen goes off and on (on is disabled in insights.json), the screen pauses; the key's send
     * interval later the alarm fires, and the service's run rotates the key and uploads its signals.
     */
    public void insightsPart(String base) throws ReflectiveOperationException {
        startInsights(getApplication(), base + "/insights/config");
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Run.forMs(200);
        screen.pause();
        Run.forMs(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        log("Insights alarm fires");
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Run.forMs(1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (insightsHooks) {
            Privito.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        if (insightsHooks) {
            Privito.onActivityPaused(this);
        }
        super.onPause();
    }
    // endregion

    public static void log(String event) {
        System.out.println("[app] " + event);
        events.add(event);
    }
}
