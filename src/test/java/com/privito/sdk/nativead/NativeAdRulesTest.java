package com.privito.sdk.nativead;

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
 * The rules the native jobs rest on: an impression needs the view on screen, and each way a load
 * can fail reaches the app's callback.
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
    public void renderedAdIsNotCountedSeenUntilItsViewIsOnScreen() {
        activity.loadNative("native-hidden", FeedNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
        activity.nativeAd.onActivityResumed();
        NativeAdView view = activity.nativeAd.renderAdView();

        Run.forMs(1500);
        assertTrue(server.requests("/v4/impression").isEmpty());
        assertFalse(logged("Native onAdOpened"));

        activity.container.addView(view);
        assertTrue(until(() -> server.requested("/track/impression/hidden")));
        assertTrue(logged("Native onAdOpened"));
    }

    @Test
    public void noFillMissingTemplateAndUnsupportedCommandFailTheLoad() {
        activity.loadNative("native-empty", FeedNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdFailed EMPTY")));

        ExampleActivity.events.clear();
        activity.loadNative("native-notemplate", DynamicNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdFailed ERROR")));
        assertFalse(logged("Native onAdLoaded"));

        // Native assets can't come from a client network's command.
        activity.loadNativeAssets("native-client");
        assertTrue(until(() -> ExampleActivity.events.stream().anyMatch(e -> e.startsWith("NativeAssets onAdFailed"))));
        assertEquals(0, server.requests("/v4/reportClientAd").size());
    }
}
