/*
 * Drives the example activity through a native-assets ad against the local server of ServerRule
 * "native", checking logged callbacks, tracking requests and the intents that Run.opened records.
 * The first test waits for the load and open logs and both impression pixels. It then clicks the
 * title and AdChoice views and reads the opened intents in order. The second test checks that
 * NativeAssetsAdPool returns one instance for two loads made with the same unit and equal configs.
 */
package com.privito.sdk.nativead;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.logged;
import static com.privito.sdk.ServerRule.until;

/**
 * A6: native assets rendered by the app, with the app's views registered for tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAssetsAdTest {

    @Rule
    public final ServerRule server = new ServerRule("native");

    @Test
    public void registeredViewsReportImpressionAndClickAndAdChoiceOpensItsUrl() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        activity.loadNativeAssets("native-assets");

        assertTrue(until(() -> logged("NativeAssets onAdLoaded Green Tea")));
        assertTrue(until(() -> logged("NativeAssets onAdOpened")));
        // Impression needs both pixels: the SDK's own /track path and the /v4 report.
        assertTrue(until(() -> server.requested("/track/impression/assets") && server.requested("/v4/impression")));

        activity.assetsTitle.performClick();
        // The click is counted only when both click pixels and exactly one opened intent are seen,
        // so the landing page sits at index 0 of Run.opened.
        assertTrue(until(() -> server.requested("/track/click/assets") && server.requested("/v4/click")
                && Run.opened.size() == 1));
        assertTrue(logged("NativeAssets onAdClicked"));
        assertEquals(server.baseUrl() + "/landing/assets", Run.opened.get(0).getDataString());

        activity.assetsAdChoice.performClick();
        // The AdChoice tap adds the second intent, at index 1, after the landing page.
        assertTrue(until(() -> Run.opened.size() == 2));
        assertEquals(server.baseUrl() + "/adchoice", Run.opened.get(1).getDataString());
    }

    @Test
    public void loadsWithTheSameSettingsShareThePooledAd() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        NativeAssetsAd first = NativeAssetsAdPool.load(activity, "native-assets", new NativeAssetsConfig.Builder().prefetchImage(true));
        // A second, separate builder with the same prefetchImage setting: assertSame holds only if
        // the pool matches loads by their settings, not by builder identity.
        NativeAssetsAd second = NativeAssetsAdPool.load(activity, "native-assets", new NativeAssetsConfig.Builder().prefetchImage(true));

        assertSame(first, second);
    }
}
