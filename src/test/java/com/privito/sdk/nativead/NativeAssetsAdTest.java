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
import static org.junit.Assert.assertTrue;

/**
 * A6: native assets rendered by the app, with the app's views registered for tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAssetsAdTest {

    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(Paths.get("src/test/resources/inventory/native")).start();
        EndpointMap.setHandshakeUrl(server.baseUrl());
        ExampleActivity.events.clear();
        Run.opened.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeredViewsReportImpressionAndClickAndAdChoiceOpensItsUrl() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        activity.loadNativeAssets("native-assets");

        assertTrue(Run.until(() -> ExampleActivity.events.contains("NativeAssets onAdLoaded Green Tea"), 5000));
        assertTrue(Run.until(() -> ExampleActivity.events.contains("NativeAssets onAdOpened"), 5000));
        assertTrue(Run.until(() -> !server.requests("/track/impression/assets").isEmpty(), 5000));
        assertEquals(1, server.requests("/v4/impression").size());

        activity.assetsTitle.performClick();
        assertTrue(Run.until(() -> !server.requests("/track/click/assets").isEmpty(), 5000));
        assertEquals(1, server.requests("/v4/click").size());
        assertTrue(ExampleActivity.events.contains("NativeAssets onAdClicked"));
        assertEquals(server.baseUrl() + "/landing/assets", Run.opened.get(0).getDataString());

        activity.assetsAdChoice.performClick();
        Run.forMs(50);
        assertEquals(server.baseUrl() + "/adchoice", Run.opened.get(1).getDataString());
    }
}
