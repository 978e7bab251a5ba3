/*
 * Runs video ads through the example activity against the "vast" server of ServerRule, checking
 * the player activity, logged callbacks, the SDK's v4 reports and the VAST tracking pixels. setUp
 * calls Run.videosLast(1000) before building the activity. Most tests go through loadAndShow,
 * which loads, waits for onAdLoaded, shows, and returns the first activity Run recorded as a
 * VASTActivity. The no-close-button test loads through VideoAdPool itself and handles the player
 * as a plain Activity.
 */
package com.privito.sdk.video;

import android.app.Activity;
import android.view.View;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.R;
import com.privito.sdk.ServerRule;
import com.privito.sdk.vast.activity.VASTActivity;

import org.json.JSONObject;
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
 * A4: video ads through the example app, on the example inventory's VAST files.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    @Rule
    public final ServerRule server = new ServerRule("vast");
    private ExampleActivity app;

    @Before
    public void setUp() {
        Run.videosLast(1000);
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @Test
    public void showOfAWrappedVastOpensThePlayerAndFiresBothDocumentsPixels() {
        loadAndShow("vast-wrapper");

        // Both the wrapper's and the inline document's impression and start pixels must fire.
        assertTrue(until(() -> logged("Video onAdOpened") && server.requested("/v4/impression")
                && server.requested("/track/vast/impression") && server.requested("/track/vast/wrapper-impression")
                && server.requested("/track/vast/start") && server.requested("/track/vast/wrapper-start")));
        // Checked without waiting, since the inline pixels above come from this file, so it must
        // already have been fetched.
        assertTrue(server.requested("/files/video-inline.xml"));
    }

    @Test
    public void playbackEndCompletesAndReportsIt() throws Exception {
        loadAndShow("vast-complete");

        assertTrue(until(() -> logged("Video onAdCompleted") && server.requested("/v4/videoCompleted")
                && server.requested("/track/vast/complete")));
        // The completion report names the ad unit id and the type VIDEO in its adPlace object.
        JSONObject adPlace = new JSONObject(server.requests("/v4/videoCompleted").get(0).body).getJSONObject("adPlace");
        assertEquals("vast-complete", adPlace.getString("id"));
        assertEquals("VIDEO", adPlace.getString("type"));
    }

    @Test
    public void tapOpensTheClickThroughAndCloseEndsThePlayer() {
        VASTActivity player = loadAndShow("vast-tap");
        View close = player.findViewById(R.id.amp_vast_close);

        ((View) close.getParent()).performClick();

        assertTrue(until(() -> logged("Video onAdClicked") && server.requested("/v4/click")
                && server.requested("/track/vast/click")));
        // The landing URL from the VAST file is the first intent recorded.
        assertEquals(server.baseUrl() + "/landing", Run.opened.get(0).getDataString());
        close.performClick();
        // 2000 ms is past the 1000 ms video length set in setUp, so the complete pixel would have
        // been requested by now had playback gone on.
        Run.forMs(2000);
        assertTrue(player.isDestroyed());
        // the closed player plays no more, so the video's end is never reported
        assertFalse(server.requested("/track/vast/complete"));
    }

    @Test
    public void anAdWithoutCloseButtonLeavesOnlyAfterItsVideoEnds() {
        VideoAd ad = VideoAdPool.load(app, "vast-noskip", false, null);
        // The pool returns the ad at once, and readiness is polled.
        assertTrue(until(ad::isReady));
        ad.showAd();
        assertTrue(until(() -> !Run.activities.isEmpty()));
        Activity player = Run.activities.get(0);

        player.onBackPressed();
        // Back is refused while the video plays; it finishes the player only once the complete
        // pixel has been seen.
        assertFalse(player.isFinishing());
        assertTrue(until(() -> server.requested("/track/vast/complete")));
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void loadAndShowPlaysWhenLoaded() {
        app.loadAndShowVideo("vast-loadandshow");

        assertTrue(until(() -> logged("Video onAdOpened") && !Run.activities.isEmpty()));
    }

    @Test
    public void noPlayableMediaFails() {
        app.loadVideo("vast-nomedia");
        assertTrue(until(() -> logged("Video onAdFailed ERROR")));
    }

    @Test
    public void serverAdFetchesGetAdAndPlaysTheAnswer() {
        loadAndShow("vast-server");

        // Asserted without a wait, since loadAndShow has already seen onAdLoaded for this unit.
        assertTrue(server.requested("/v4/getAd"));
        assertTrue(until(() -> logged("Video onAdOpened") && server.requested("/track/vast/start")));
    }

    /**
     * The player is taken as the first activity Run recorded, so a test using this shows one video
     * only.
     */
    private VASTActivity loadAndShow(String adUnitId) {
        app.loadVideo(adUnitId);
        assertTrue(until(() -> logged("Video onAdLoaded")));
        app.showVideo();
        assertTrue(until(() -> !Run.activities.isEmpty() && logged("Video onAdOpened")));
        return (VASTActivity) Run.activities.get(0);
    }
}
