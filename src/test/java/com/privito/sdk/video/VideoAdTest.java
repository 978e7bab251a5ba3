package com.privito.sdk.video;

import android.app.Activity;
import android.view.View;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.R;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.vast.activity.VASTActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A4: video ads through the example app, on the example inventory's VAST files.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private AdServer server;
    private ExampleActivity app;

    @Before
    public void setUp() throws Exception {
        ExampleActivity.events.clear();
        Run.activities.clear();
        Run.opened.clear();
        server = new AdServer(Paths.get("src/test/resources/inventory/vast")).start();
        EndpointMap.setHandshakeUrl(server.baseUrl());
        ExampleActivity.declareVideo(server.baseUrl() + "/files/video.mp4", 1000);
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadParsesTheVastAndTheAdIsReady() {
        app.loadVideo("vast-load");

        assertTrue(until(() -> logged("Video onAdLoaded")));
        assertTrue(app.video.isReady());
    }

    @Test
    public void showOfAWrappedVastOpensThePlayerAndFiresBothDocumentsPixels() {
        loadAndShow("vast-wrapper");

        assertTrue(until(() -> logged("Video onAdOpened") && requested("/v4/impression")
                && requested("/track/vast/impression") && requested("/track/vast/wrapper-impression")
                && requested("/track/vast/start") && requested("/track/vast/wrapper-start")));
        assertTrue(requested("/files/video-inline.xml"));
    }

    @Test
    public void playbackEndCompletesAndReportsIt() {
        loadAndShow("vast-complete");

        assertTrue(until(() -> logged("Video onAdCompleted") && requested("/v4/videoCompleted")
                && requested("/track/vast/complete")));
    }

    @Test
    public void closeEndsTheAd() {
        VASTActivity player = loadAndShow("vast-close");

        player.findViewById(R.id.amp_vast_close).performClick();

        assertTrue(until(() -> logged("Video onAdClosed")));
        assertTrue(player.isFinishing());
        assertFalse(app.video.isReady());
    }

    @Test
    public void tapOpensTheClickThroughAndTheAdStillCloses() {
        VASTActivity player = loadAndShow("vast-tap");
        View close = player.findViewById(R.id.amp_vast_close);

        ((View) close.getParent()).performClick();

        assertTrue(until(() -> logged("Video onAdClicked") && requested("/v4/click")
                && requested("/track/vast/click")));
        assertEquals(server.baseUrl() + "/landing", Run.opened.get(0).getDataString());
        close.performClick();
        assertTrue(until(() -> logged("Video onAdClosed")));
    }

    @Test
    public void aPlayerReportsOnlyToItsOwnAd() {
        app.loadVideo("vast-first");
        assertTrue(until(() -> logged("Video onAdLoaded")));
        VideoAd first = app.video;
        app.loadVideo("vast-second");
        assertTrue(until(() -> count("Video onAdLoaded") == 2));
        VideoAd second = app.video;

        first.showAd();
        assertTrue(until(() -> !Run.activities.isEmpty()));
        Run.activities.get(0).findViewById(R.id.amp_vast_close).performClick();

        assertTrue(until(() -> logged("Video onAdClosed")));
        assertEquals(1, count("Video onAdOpened"));
        assertTrue(second.isReady());
    }

    @Test
    public void anAdWithoutCloseButtonLeavesOnlyAfterItsVideoEnds() {
        VideoAd ad = VideoAdPool.load(app, "vast-noskip", false, null);
        assertTrue(until(ad::isReady));
        ad.showAd();
        assertTrue(until(() -> !Run.activities.isEmpty()));
        Activity player = Run.activities.get(0);

        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertTrue(until(() -> requested("/track/vast/complete")));
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aMalformedVastFailsTheLoad() {
        app.loadVideo("vast-badoffset");

        assertTrue(until(() -> logged("Video onAdFailed ERROR")));
    }

    @Test
    public void loadAndShowPlaysWhenLoaded() {
        app.loadAndShowVideo("vast-loadandshow");

        assertTrue(until(() -> logged("Video onAdOpened") && !Run.activities.isEmpty()));
    }

    @Test
    public void noPlayableMediaOrNoFillFails() {
        app.loadVideo("vast-nomedia");
        assertTrue(until(() -> logged("Video onAdFailed ERROR")));

        app.loadVideo("vast-empty");
        assertTrue(until(() -> logged("Video onAdFailed EMPTY")));
    }

    @Test
    public void serverAdFetchesGetAdAndPlaysTheAnswer() {
        loadAndShow("vast-server");

        assertTrue(requested("/v4/getAd"));
        assertTrue(until(() -> logged("Video onAdOpened") && requested("/track/vast/start")));
    }

    private VASTActivity loadAndShow(String adUnitId) {
        app.loadVideo(adUnitId);
        assertTrue(until(() -> logged("Video onAdLoaded")));
        app.showVideo();
        assertTrue(until(() -> !Run.activities.isEmpty() && logged("Video onAdOpened")));
        return (VASTActivity) Run.activities.get(0);
    }

    private boolean logged(String event) {
        return ExampleActivity.events.contains(event);
    }

    private int count(String event) {
        return Collections.frequency(new ArrayList<>(ExampleActivity.events), event);
    }

    private boolean requested(String path) {
        return !server.requests(path).isEmpty();
    }

    private static boolean until(BooleanSupplier condition) {
        return Run.until(condition, 10000);
    }
}
