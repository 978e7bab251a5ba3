package com.privito.example;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.privito.sdk.Privito;
import com.privito.sdk.R;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.nativead.DynamicNativeAdView;
import com.privito.sdk.nativead.FeedNativeAdView;
import com.privito.sdk.nativead.GridNativeAdView;
import com.privito.sdk.nativead.ListNativeAdView;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AdServer;

import static com.privito.example.ExampleActivity.events;

/**
 * The SDK's start: the example app run in Robolectric against the stand-in ad server, each format's part in
 * turn (or only those named in -Dparts), as a user goes through it, printing every callback.
 * <pre>mvn test -Dtest=ExampleApp -Dinventory=example/inventory [-Dparts=banner,video]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class ExampleApp {

    private ExampleActivity app;
    private String base;

    @Test
    public void run() throws Exception {
        // start() returns the server, so it is already running when baseUrl is read below.
        AdServer server = new AdServer(Paths.get(System.getProperty("inventory", "example/inventory"))).start();
        // The names are split on commas without trimming. With "banner, video", the second name is
        // " video" and matches nothing.
        List<String> parts = Arrays.asList(System.getProperty("parts", "banner,video,native,mediation,insights").split(","));
        // The finally block stops the server even when a part throws.
        try {
            base = server.baseUrl();
            // The handshake goes to the AdServer before any ad is requested.
            EndpointMap.setHandshakeUrl(base);
            Privito.setDebugMode(true);
            // This is set before the launch, so every video played reports a 1000 ms duration.
            Run.videosLast(1000);
            // Every part reuses this one activity. Each load releases what the previous load
            // showed.
            app = Run.launch(ExampleActivity.class);
            if (parts.contains("banner")) {
                bannerPart();
            }
            if (parts.contains("video")) {
                videoPart();
            }
            if (parts.contains("native")) {
                nativePart();
            }
            if (parts.contains("mediation")) {
                mediationPart();
            }
            if (parts.contains("insights")) {
                insightsPart();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * A 320x50 banner (GET_SERVER_AD), seen and its link tapped, a 728x90 one; no fill; an interstitial
     * loaded, shown and closed, then loadAndShow and loadAndShowWithDelay.
     */
    private void bannerPart() {
        app.loadBanner("example-banner", BannerSize.BANNER_SIZE_320x50);
        await("Banner onAdOpened");
        // The banner's WebView sits two levels down, at child 0 of child 0 of bannerView. tapLink
        // reads the HTML loaded into it.
        Run.tapLink((WebView) ((ViewGroup) app.bannerView.getChildAt(0)).getChildAt(0));
        await("Banner onAdClicked");
        app.loadBanner("example-banner", BannerSize.BANNER_SIZE_728x90);
        await("Banner onAdOpened");
        app.loadBanner("example-unfilled", BannerSize.BANNER_SIZE_320x50);
        await("Banner onAdFailed EMPTY");
        app.release();
        app.loadInterstitial("example-interstitial");
        await("Interstitial onAdLoaded");
        app.showInterstitial();
        await("Interstitial onAdOpened");
        close("Interstitial onAdClosed");
        app.loadAndShowInterstitial("example-interstitial");
        await("Interstitial onAdOpened");
        close("Interstitial onAdClosed");
        app.loadAndShowInterstitialWithDelay("example-interstitial");
        await("Interstitial onAdOpened");
        close("Interstitial onAdClosed");
    }

    /**
     * An inline VAST loaded, shown, watched to the end and closed; a wrapper and a GET_SERVER_AD ad
     * loaded and shown; a tap on a video; a VAST with no playable media; no fill.
     */
    private void videoPart() {
        app.loadVideo("example-video");
        await("Video onAdLoaded");
        app.showVideo();
        await("Video onAdCompleted");
        close("Video onAdClosed");
        for (String adUnitId : Arrays.asList("example-video-wrapper", "example-video-server")) {
            app.loadAndShowVideo(adUnitId);
            await("Video onAdCompleted");
            close("Video onAdClosed");
        }
        // A tap opens the click-through; after a click the ad reports nothing more, as written.
        int players = Run.activities.size();
        app.loadAndShowVideo("example-video");
        Run.until(() -> Run.activities.size() > players, 10000);
        // A click on the close button's parent counts as a tap on the video.
        View close = Run.activities.get(players).findViewById(R.id.amp_vast_close);
        ((View) close.getParent()).performClick();
        await("Video onAdClicked");
        close.performClick();
        app.loadVideo("example-video-nomedia");
        await("Video onAdFailed ERROR");
        app.loadVideo("example-video-empty");
        await("Video onAdFailed EMPTY");
    }

    /**
     * A feed view shown, seen and tapped; the list and grid views; a view built from the server's
     * template; a native video; assets in the app's own views; ads placed in a ListView and in a
     * RecyclerView.
     */
    private void nativePart() {
        app.loadNative("example-native", FeedNativeAdView.BUILDER);
        await("Native onAdLoaded");
        app.showNative();
        await("Native onAdOpened");
        app.nativeAd.getAdView().getTitleView().performClick();
        await("Native onAdClicked");
        for (NativeAdView.Builder builder : Arrays.asList(ListNativeAdView.BUILDER, GridNativeAdView.BUILDER)) {
            app.loadNative("example-native", builder);
            await("Native onAdLoaded");
            app.showNative();
        }
        app.loadNative("example-native-dynamic", DynamicNativeAdView.BUILDER);
        await("Native onAdLoaded");
        app.showNative();
        app.loadNative("example-native-video", FeedNativeAdView.BUILDER);
        await("Native onAdLoaded");
        app.showNative();
        await("Native onAdCompleted");

        app.loadNativeAssets("example-native-assets");
        await("NativeAssets onAdOpened");
        app.assetsTitle.performClick();
        await("NativeAssets onAdClicked");
        app.assetsAdChoice.performClick();

        List<String> items = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            items.add("Item " + i);
        }
        app.showNativeList("example-native-stream", items);
        // More than items.size() + 1 rows means at least two ads are in. With 12 items, that is 14
        // or more rows.
        Run.until(() -> app.listView.getCount() > items.size() + 1, 10000);
        // Half a second more lets later insertions settle before the rows are read.
        Run.forMs(500);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < app.listView.getCount(); i++) {
            rows.add(app.streamList.getItem(i) instanceof NativeAd ? "[ad]" : String.valueOf(app.streamList.getItem(i)));
        }
        ExampleActivity.log("Native ListView rows " + rows);
        app.showNativeRecycler("example-native-stream", items);
        Run.until(() -> app.streamRecycler.getItemCount() > items.size() + 1, 10000);
        Run.forMs(500);
        rows.clear();
        // Only attached children are listed: the rows laid out on screen, not every adapter
        // position.
        for (int i = 0; i < app.recyclerView.getChildCount(); i++) {
            View row = app.recyclerView.getChildAt(i);
            rows.add(row instanceof NativeAdView ? "[ad]" : ((TextView) row).getText().toString());
        }
        ExampleActivity.log("Native RecyclerView rows on screen " + rows);
        app.release();
    }

    /**
     * Served by the AdMob and Facebook stand-ins: a banner through AdMob, seen and tapped; an
     * interstitial through Facebook once the server's own ad has no fill, shown and closed; a native
     * ad through AdMob, shown, seen and tapped.
     */
    private void mediationPart() {
        // Registration comes after the other parts, so those parts ran without the network
        // adapters.
        ExampleActivity.registerMediation();
        app.loadBanner("example-mediation-banner", BannerSize.BANNER_SIZE_320x50);
        await("Banner onAdOpened");
        app.bannerView.getChildAt(0).performClick();
        await("Banner onAdClicked");
        app.loadAndShowInterstitial("example-mediation-interstitial");
        await("Interstitial onAdOpened");
        // The close view is found by its tag anywhere in the window, not by the amp_vast_close id
        // that close() uses.
        app.getWindow().getDecorView().findViewWithTag("facebook-interstitial-close").performClick();
        await("Interstitial onAdClosed");
        app.loadNative("example-mediation-native", FeedNativeAdView.BUILDER);
        await("Native onAdLoaded");
        app.showNative();
        await("Native onAdOpened");
        app.nativeAd.getAdView().getCallToActionView().performClick();
        await("Native onAdClicked");
        app.release();
    }

    /**
     * The app starts insights, then a second screen of the app opens (the first run fetches the
     * configuration), the screen goes off and on (on is disabled in insights.json) and the user goes
     * back; the key's send interval later the alarm fires, and the service's run rotates the key and
     * uploads its signals.
     */
    private void insightsPart() throws ReflectiveOperationException {
        ExampleActivity.startInsights(app.getApplication(), base + "/insights/config");
        // A second screen gives a resume and a pause after insights have started.
        ExampleActivity screen = Run.launch(ExampleActivity.class);
        Run.screen(false);
        Run.screen(true);
        Run.forMs(200);
        // Back finishes the screen. The next step ends it and resumes the first screen.
        screen.onBackPressed();
        Run.forMs(1000);
        Run.later(Duration.ofMinutes(10));
        Run.forMs(1000);
    }

    /** The user closes the ad's screen with its close button. */
    private void close(String closed) {
        // The newest activity is taken to be the ad's screen.
        Run.until(() -> !Run.activities.isEmpty(), 10000);
        Run.activities.get(Run.activities.size() - 1).findViewById(R.id.amp_vast_close).performClick();
        await(closed);
    }

    /** Runs the app until the event is logged once more than before. */
    private static void await(String event) {
        // Counting from a baseline lets the same event be awaited again. A second "Banner
        // onAdOpened" needs a count of 2 where there was 1. The result of until is not checked, so
        // after 10 s the run moves on.
        int before = Collections.frequency(new ArrayList<>(events), event);
        Run.until(() -> Collections.frequency(new ArrayList<>(events), event) > before, 10000);
    }
}
