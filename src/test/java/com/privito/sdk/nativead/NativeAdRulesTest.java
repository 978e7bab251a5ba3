package com.privito.sdk.nativead;

import android.os.SystemClock;
import android.widget.FrameLayout;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.ServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.logged;
import static com.privito.sdk.ServerRule.until;

/**
 * The rules the native jobs rest on: an impression needs enough of the view on screen for long
 * enough, and each way a load can fail reaches the app's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdRulesTest {

    @Rule
    public final ServerRule server = new ServerRule("native");
    private ExampleActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @Test
    public void renderedAdIsCountedSeenOnceEnoughOfItsViewHasStayedOnScreenLongEnough() {
        activity.loadNative("native-hidden", FeedNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
        activity.nativeAd.onActivityResumed();
        NativeAdView view = activity.nativeAd.renderAdView();

        // Rendered but not yet in the view tree, so 1.5 s passes with no impression report and no
        // onAdOpened.
        Run.forMs(1500);
        assertTrue(server.requests("/v4/impression").isEmpty());
        assertFalse(logged("Native onAdOpened"));

        // On screen, but 60 % of it, less than IMPRESSION_CHECKING's minViewablePercent (75).
        view.setTranslationY(-80);
        // At 200 px high and moved up 80 px, 120 of its 200 px are on screen, which is 60 %.
        activity.container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200));
        Run.forMs(1500);
        assertFalse(logged("Native onAdOpened"));

        // All of it, for its minVisibleDuration (500 ms; 1000 without the settings).
        long shown = SystemClock.uptimeMillis();
        view.setTranslationY(0);
        assertTrue(until(() -> logged("Native onAdOpened")));
        long seenAfter = SystemClock.uptimeMillis() - shown;
        // The bounds show that the handshake's 500 ms applies and not the 1000 ms default.
        assertTrue(seenAfter + " ms", seenAfter >= 500 && seenAfter < 1000);
        assertTrue(until(() -> server.requested("/track/impression/hidden")));
    }

    @Test
    public void laterCommandWithAnAdChoiceButNoNativeAdLeavesTheFirstToLoad() {
        // The later command has an AdChoice but no native ad, and the load still succeeds.
        activity.loadNative("native-nonative", FeedNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
    }

    @Test
    public void missingTemplateAndUnsupportedCommandFailTheLoad() {
        activity.loadNative("native-notemplate", DynamicNativeAdView.BUILDER);
        // With no template for the dynamic view, the load ends in onAdFailed with ERROR, never
        // onAdLoaded.
        assertTrue(until(() -> logged("Native onAdFailed ERROR")));
        assertFalse(logged("Native onAdLoaded"));

        // Native assets can't come from a client network's command.
        activity.loadNativeAssets("native-client");
        assertTrue(until(() -> ExampleActivity.events.stream().anyMatch(e -> e.startsWith("NativeAssets onAdFailed"))));
        // The failed client command is never reported to the server.
        assertEquals(0, server.requests("/v4/reportClientAd").size());
    }
}
