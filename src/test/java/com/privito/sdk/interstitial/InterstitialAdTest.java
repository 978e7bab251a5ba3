package com.privito.sdk.interstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privito.example.ExampleActivity;
import com.privito.example.LoadingWebView;
import com.privito.example.Run;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.mraid.MRAIDView;
import com.privito.sdk.mraid.MraidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;

import standin.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A3 and A9 for interstitials, run from the example app against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class InterstitialAdTest {

    private AdServer server;
    private ExampleActivity app;

    @Before
    public void setUp() throws Exception {
        ExampleActivity.events.clear();
        Run.activities.clear();
        Run.opened.clear();
        server = new AdServer(Paths.get("src/test/resources/inventory/banner")).start();
        EndpointMap.setHandshakeUrl(server.baseUrl());
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadThenShowOpensTheCreativeReportsTheImpressionAndClosesWithTheControl() {
        app.loadInterstitial("inter-show");
        assertFalse(app.interstitial.isReady());
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Interstitial onAdLoaded"), 10000));
        assertTrue(app.interstitial.isReady());
        assertTrue(Run.activities.isEmpty());

        app.showInterstitial();
        assertTrue(Run.until(() -> requested("/track/impression/inter-show") && requested("/v4/impression"), 10000));
        MraidActivity shown = shownActivity();
        assertTrue(creative(shown).contains(">inter-show<"));

        shown.findViewById(com.privito.sdk.vast.R.id.amp_vast_close).performClick();
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Interstitial onAdClosed"), 10000));
        assertTrue(shown.isFinishing());
        assertFalse(app.interstitial.isReady());
    }

    @Test
    public void closingOneInterstitialLeavesAnotherLoadedOneAlone() {
        app.loadInterstitial("inter-other");
        InterstitialAd other = app.interstitial;
        app.loadInterstitial("inter-pair");
        assertTrue(Run.until(() -> other.isReady() && app.interstitial.isReady(), 10000));

        app.showInterstitial();
        assertTrue(Run.until(() -> !Run.activities.isEmpty(), 10000));
        shownActivity().findViewById(com.privito.sdk.vast.R.id.amp_vast_close).performClick();
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Interstitial onAdClosed"), 10000));
        Run.forMs(200);

        assertEquals(1, ExampleActivity.events.stream().filter("Interstitial onAdClosed"::equals).count());
        assertEquals(1, server.requests("/v4/impression").size());
        assertTrue(other.isReady());
    }

    @Test
    public void loadAndShowShowsOnceLoaded() {
        app.loadAndShowInterstitial("inter-now");

        assertTrue(Run.until(() -> !Run.activities.isEmpty(), 10000));
        assertTrue(creative(shownActivity()).contains(">inter-now<"));
    }

    @Test
    public void loadAndShowWithDelayWaitsTheServersDelayInterval() {
        app.loadAndShowInterstitialWithDelay("inter-delay");
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Interstitial onAdLoaded"), 10000));

        Run.forMs(1500);
        assertTrue(Run.activities.isEmpty());
        assertTrue(Run.until(() -> !Run.activities.isEmpty(), 1000));
    }

    @Test
    public void serverAdCommandShowsTheGetAdAnswer() {
        app.loadAndShowInterstitial("inter-server");

        assertTrue(Run.until(() -> !Run.activities.isEmpty(), 10000));
        assertTrue(requested("/v4/getAd"));
        assertTrue(creative(shownActivity()).contains(">inter-server<"));
    }

    @Test
    public void whenTheFirstCommandFailsTheNextIsShown() {
        app.loadAndShowInterstitial("inter-fallback");

        assertTrue(Run.until(() -> !Run.activities.isEmpty(), 10000));
        assertTrue(requested("/v4/getAd"));
        assertTrue(creative(shownActivity()).contains(">inter-fallback<"));
    }

    private boolean requested(String pathPrefix) {
        return !server.requests(pathPrefix).isEmpty();
    }

    private static MraidActivity shownActivity() {
        return (MraidActivity) Run.activities.get(Run.activities.size() - 1);
    }

    private static String creative(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        MRAIDView mraidView = (MRAIDView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return shadowOf((WebView) mraidView.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }
}
