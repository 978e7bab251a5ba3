/*
 * Tests that an interstitial loads, is reused or requested again as it ages, shows its creative,
 * reports its impression and closes, all driven through ExampleActivity's methods. Robolectric
 * builds a fresh ExampleActivity before each test, using LoadingWebView as a WebView shadow. The
 * tests check three things: events through logged, requests recorded by the server rule, and the
 * MraidActivity that the show starts, which is read back from Run.activities. The creative helper
 * reads the HTML handed to the creative's WebView through its Robolectric shadow.
 */
package com.privito.sdk.interstitial;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privito.example.ExampleActivity;
import com.privito.example.LoadingWebView;
import com.privito.example.Run;
import com.privito.sdk.ServerRule;
import com.privito.sdk.mraid.MRAIDView;
import com.privito.sdk.mraid.MraidActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.logged;
import static com.privito.sdk.ServerRule.until;
import static org.robolectric.Shadows.shadowOf;

/**
 * A3 and A9 for interstitials, run from the example app against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class InterstitialAdTest {

    /**
     * JUnit applies this rule around every test method; the assertions read the requests it
     * records through requests and requested.
     */
    @Rule
    public final ServerRule server = new ServerRule("banner");
    private ExampleActivity app;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so each test gets its own
        // app.interstitial.
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @Test
    public void loadThenShowOpensTheCreativeReportsTheImpressionAndClosesWithTheControl() {
        app.loadInterstitial("inter-show");
        // Loading finishes asynchronously, so the ad is not ready right after the call; only the
        // wait below makes it so.
        assertFalse(app.interstitial.isReady());
        assertTrue(until(() -> logged("Interstitial onAdLoaded")));
        assertTrue(app.interstitial.isReady());
        // Loading alone must not start any activity; one appears only on show.
        assertTrue(Run.activities.isEmpty());

        // Loaded again within the handshake's AD_POOL ttl (1 s), the ad is reused; past it, a new one is requested.
        app.loadInterstitial("inter-show");
        // The reused ad is ready at once, with no wait and no new request.
        assertTrue(app.interstitial.isReady());
        // Idling the main looper moves Robolectric's clock forward by a second, which ages the
        // pooled ad to its limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.loadInterstitial("inter-show");
        assertFalse(app.interstitial.isReady());
        assertTrue(until(() -> app.interstitial.isReady()));
        // Two mediation requests: the first load and the load after the second passed; the reuse
        // in between sent none.
        assertEquals(2, server.requests("/v4/mediation").size());

        app.showInterstitial();
        assertTrue(until(() -> server.requested("/track/impression/inter-show") && server.requested("/v4/impression")));
        MraidActivity shown = shownActivity();
        assertTrue(creative(shown).contains(">inter-show<"));

        // The close control carries the id from the vast resources even on this MRAID screen.
        shown.findViewById(com.privito.sdk.vast.R.id.amp_vast_close).performClick();
        assertTrue(until(() -> logged("Interstitial onAdClosed")));
        assertTrue(shown.isFinishing());
        // A closed ad is used up, so the interstitial is not ready again.
        assertFalse(app.interstitial.isReady());
    }

    @Test
    public void closingOneInterstitialLeavesAnotherLoadedOneAlone() {
        app.loadInterstitial("inter-other");
        // Kept because the second load replaces app.interstitial, and the first ad must be checked
        // afterwards.
        InterstitialAd other = app.interstitial;
        app.loadInterstitial("inter-pair");
        assertTrue(until(() -> other.isReady() && app.interstitial.isReady()));

        app.showInterstitial();
        assertTrue(until(() -> !Run.activities.isEmpty() && server.requested("/v4/impression")));
        shownActivity().findViewById(com.privito.sdk.vast.R.id.amp_vast_close).performClick();
        assertTrue(until(() -> logged("Interstitial onAdClosed")));
        // Leaves time for any late callback from the other ad before the events are counted.
        Run.forMs(200);

        // Closing the shown ad must raise exactly one close event, not one for the other loaded ad
        // too.
        assertEquals(1, ExampleActivity.events.stream().filter("Interstitial onAdClosed"::equals).count());
        assertEquals(1, server.requests("/v4/impression").size());
        assertTrue(other.isReady());
    }

    @Test
    public void loadAndShowShowsOnceLoaded() {
        app.loadAndShowInterstitial("inter-now");

        assertTrue(until(() -> !Run.activities.isEmpty()));
        assertTrue(creative(shownActivity()).contains(">inter-now<"));
    }

    @Test
    public void loadAndShowWithDelayWaitsTheServersDelayInterval() {
        app.loadAndShowInterstitialWithDelay("inter-delay");
        assertTrue(until(() -> logged("Interstitial onAdLoaded")));

        // 1500 ms after the loaded event there is still no screen, and it must appear within the
        // next 1000 ms, so the show comes between about 1.5 and 2.5 s after loading.
        Run.forMs(1500);
        assertTrue(Run.activities.isEmpty());
        assertTrue(Run.until(() -> !Run.activities.isEmpty(), 1000));
    }

    private static MraidActivity shownActivity() {
        // The latest started activity is the last one in Run.activities; this throws if none has
        // started yet.
        return (MraidActivity) Run.activities.get(Run.activities.size() - 1);
    }

    private static String creative(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on this layout: the content's first child holds the MRAIDView as its first child,
        // and that view holds the WebView first; any change makes the casts fail.
        MRAIDView mraidView = (MRAIDView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return shadowOf((WebView) mraidView.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }
}
