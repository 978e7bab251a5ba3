package com.privito.sdk.nativead;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.banner.EndpointMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import standin.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the native jobs rest on: an impression needs the view on screen, and each way a load
 * can fail reaches the app's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdRulesTest {

    private AdServer server;
    private ExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(Paths.get("src/test/resources/inventory/native")).start();
        EndpointMap.setHandshakeUrl(server.baseUrl());
        ExampleActivity.events.clear();
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void renderedAdIsNotCountedSeenUntilItsViewIsOnScreen() {
        activity.loadNative("native-hidden", FeedNativeAdView.BUILDER);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdLoaded"), 5000));
        activity.nativeAd.onActivityResumed();
        NativeAdView view = activity.nativeAd.renderAdView();

        Run.forMs(1500);
        assertTrue(server.requests("/v4/impression").isEmpty());
        assertFalse(ExampleActivity.events.contains("Native onAdOpened"));

        activity.container.addView(view);
        assertTrue(Run.until(() -> !server.requests("/track/impression/hidden").isEmpty(), 5000));
        assertTrue(ExampleActivity.events.contains("Native onAdOpened"));
    }

    @Test
    public void noFillMissingTemplateAndUnsupportedCommandFailTheLoad() {
        activity.loadNative("native-empty", FeedNativeAdView.BUILDER);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdFailed EMPTY"), 5000));

        ExampleActivity.events.clear();
        activity.loadNative("native-notemplate", DynamicNativeAdView.BUILDER);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdFailed ERROR"), 5000));
        assertFalse(ExampleActivity.events.contains("Native onAdLoaded"));

        // Native assets can't come from a client network's command.
        activity.loadNativeAssets("native-client");
        assertTrue(Run.until(() -> ExampleActivity.events.stream().anyMatch(e -> e.startsWith("NativeAssets onAdFailed")), 5000));
        assertEquals(0, server.requests("/v4/reportClientAd").size());
    }
}
