/*
 * Drives AdsWrapperAndroid through UnityRun.call with space-separated command lines, the way Unity
 * calls it by name, against one AdServer serving example/inventory for the whole class. setUp
 * clears the recorded Unity messages, activities and intents, builds a plain Activity, sets it as
 * UnityPlayer.currentActivity, and calls init with the server URL. Each test therefore starts from
 * an initialised wrapper. Tests then wait on messages sent to Unity, counted by sent; on the
 * number of /v4/mediation requests, as a measure of banner loads; and on the banner container,
 * taken as the content view's last child.
 */
package com.wrapper.privito.adswrapperandroid;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.privito.example.LoadingWebView;
import com.privito.example.Run;
import com.privito.example.UnityRun;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.List;

import standin.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * U1-U8: Unity's calls to the bridge, made by name as the Unity start makes them, on the example inventory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class AdsWrapperAndroidTest {

    /** One server for the class, as the SDK keeps each ad unit's session for the process's life. */
    private static AdServer server;
    private Activity activity;
    private AdsWrapperAndroid wrapper;

    @BeforeClass
    public static void startServer() throws Exception {
        // The inventory path is resolved against the working directory the tests run in.
        server = new AdServer(Paths.get("example/inventory")).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // These lists outlive a test, so they are cleared here for sent counts and Run.activities
        // indexes to start from zero.
        UnityPlayer.messages.clear();
        Run.activities.clear();
        Run.opened.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Run.videosLast(2000);
        // Set before the wrapper is created and init runs.
        UnityPlayer.currentActivity = activity;
        wrapper = new AdsWrapperAndroid();
        call("init " + server.baseUrl() + " true");
    }

    @Test
    public void bannerShowsAtTheEdgeInAContainerOfItsSize() throws Exception {
        // Width 320 gives a 50 dp high container and 728 gives 90; the third word sets horizontal
        // gravity and the method name sets the edge. Both edges report through Top_ message names.
        call("showBottomBannerWithSize example-banner 320 center true");
        assertTrue(sent("Top_OnBannerLoaded", 1));
        assertContainer(320, 50, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        call("showTopBannerWithSize example-banner 728 left false");
        // The second load is the second Top_OnBannerLoaded, since messages are only cleared in
        // setUp.
        assertTrue(sent("Top_OnBannerLoaded", 2));
        assertContainer(728, 90, Gravity.LEFT | Gravity.TOP);

        // tap reaches every WebView under the container.
        tap(bannerContainer());
        assertTrue(sent("Top_OnBannerClick", 1));
    }

    @Test
    public void autoRotateRefreshesOnlyWhenOn() throws Exception {
        call("showBottomBannerWithSize unity-refresh 320 center false");
        assertTrue(sent("Top_OnBannerLoaded", 1));
        int loaded = mediations();
        Run.forMs(2500);
        // With the last word false, 2500 ms brings no new mediation request.
        assertEquals(loaded, mediations());

        call("showBottomBannerWithSize unity-refresh 320 center true");
        // With it true, at least three more mediation requests must come within 10 s.
        assertTrue(Run.until(() -> mediations() >= loaded + 3, 10000));
    }

    @Test
    public void noFillErrorAndUnknownSizeAreToldApart() throws Exception {
        call("showBottomBannerWithSize unity-unknown 320 center true");
        // An unknown unit reports NoAd, while the error unit reports LoadError.
        assertTrue(sent("Top_OnBannerNoAd", 1));
        call("showBottomBannerWithSize unity-error 320 center true");
        assertTrue(sent("Top_OnBannerLoadError", 1));

        int loads = mediations();
        // Width 300 is not one of the handled sizes, so within a second no mediation request is
        // made and the container stays empty.
        call("showBottomBannerWithSize example-banner 300 center true");
        Run.forMs(1000);
        assertEquals(loads, mediations());
        assertEquals(0, bannerContainer().getChildCount());
    }

    @Test
    public void setServerPointsLaterLoadsAtAnotherServer() throws Exception {
        AdServer other = new AdServer(Paths.get("example/inventory")).start();
        try {
            // Only later loads are checked: the handshake must reach the other server, and no
            // request at the class server may mention the unit.
            call("SetServer " + other.baseUrl());
            call("showBottomBannerWithSize unity-banner 320 center true");
            assertTrue(sent("Top_OnBannerLoaded", 1));
            assertEquals(1, other.requests("/v4/handshake").size());
            assertTrue(server.requests().stream().noneMatch(r -> r.toString().contains("unity-banner")));
        } finally {
            other.stop();
        }
    }

    @Test
    public void eachHideRemovesTheBanner() throws Exception {
        int shown = 0;
        // Each hide command gets its own show first; shown keeps the running count of loaded
        // messages, 1, 2 then 3.
        for (String hide : new String[]{"hideBanner", "hideTopBanner", "hideBottomBanner"}) {
            call("showBottomBannerWithSize example-banner 320 center true");
            assertTrue(sent("Top_OnBannerLoaded", ++shown));
            assertEquals(1, bannerContainer().getChildCount());

            call(hide);
            // Removal may come after the 50 ms that call allows, so it is polled for up to 5 s.
            assertTrue(hide, Run.until(() -> bannerContainer().getChildCount() == 0, 5000));
        }
    }

    @Test
    public void fullscreenLoadsIsReadyShowsAndCloses() throws Exception {
        // call returns the wrapper method's result, here a Boolean.
        assertEquals(false, call("fullscreenIsReady"));
        call("loadFullscreenBanner example-interstitial");
        assertTrue(sent("Fullscreen_OnBannerLoaded", 1));
        assertEquals(true, call("fullscreenIsReady"));

        call("showFullscreenBanner");
        assertTrue(Run.until(() -> !Run.activities.isEmpty(), 5000));
        close(Run.activities.get(0));
        assertTrue(sent("Fullscreen_OnBannerClose", 1));
    }

    @Test
    public void fullscreenLoadAndShowNowOrAfterTheDelay() throws Exception {
        call("loadAndShowWithDelayFullscreen example-interstitial");
        assertTrue(sent("Fullscreen_OnBannerLoaded", 1));
        // The example unit's delayInterval is two seconds.
        Run.forMs(1000);
        // After 1000 ms of the two-second delay no activity is shown yet; the next wait gives it
        // until well past the delay.
        assertTrue(Run.activities.isEmpty());
        assertTrue(Run.until(() -> Run.activities.size() == 1, 5000));
        close(Run.activities.get(0));

        call("loadAndShowFullscreen example-interstitial");
        assertTrue(sent("Fullscreen_OnBannerLoaded", 2));
        assertTrue(Run.until(() -> Run.activities.size() == 2, 5000));
        // Tapping the decor view makes every WebView in the interstitial follow the link.
        tap(Run.activities.get(1).getWindow().getDecorView());
        assertTrue(sent("Fullscreen_OnBannerClick", 1));

        call("loadFullscreenBanner unity-unknown");
        assertTrue(sent("Fullscreen_OnBannerNoAd", 1));
    }

    @Test
    public void videoLoadsPlaysToTheEndAndCloses() throws Exception {
        call("loadVideoBanner example-video");
        assertTrue(sent("Video_OnBannerLoaded", 1));
        assertEquals(true, call("videoIsReady"));

        call("showVideoBanner");
        assertTrue(sent("Video_OnBannerOpen", 1));
        assertTrue(sent("Video_OnVideoCompleted", 1));
        close(Run.activities.get(0));
        assertTrue(sent("Video_OnBannerClose", 1));

        call("loadVideoBanner unity-unknown");
        assertTrue(sent("Video_OnBannerNoAd", 1));
        call("loadVideoBanner unity-error");
        assertTrue(sent("Video_OnBannerLoadError", 1));
    }

    @Test
    public void nativeAdLoads() throws Exception {
        call("loadNativeAd unity-native");
        // The native load fetches its image and icon once each, and Unity gets no message for it.
        assertTrue(Run.until(() -> server.requests("/files/native/image.png").size() == 1
                && server.requests("/files/native/icon.png").size() == 1, 10000));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void userDataGoesWithTheNextRequest() throws Exception {
        // Gender 1 arrives in the request as FEMALE.
        call("setUserGender 1");
        call("setUserInterests sport,music");
        call("loadFullscreenBanner example-interstitial");
        assertTrue(sent("Fullscreen_OnBannerLoaded", 1));

        // mediations() - 1 indexes the latest mediation request, the one this interstitial load
        // made, because the server's requests span all tests.
        JSONObject user = new JSONObject(server.requests("/v4/mediation").get(mediations() - 1).body)
                .getJSONObject("inventory").getJSONObject("user");
        assertEquals("FEMALE", user.getString("gender"));
        assertEquals(2, user.getJSONArray("interests").length());
        assertTrue(user.getJSONArray("interests").toString().contains("sport"));
        assertTrue(user.getJSONArray("interests").toString().contains("music"));
    }

    @Test
    public void pauseStopsTheRefreshResumeRestartsItAndQuitDestroysTheAds() throws Exception {
        call("showBottomBannerWithSize unity-refresh 320 center true");
        assertTrue(sent("Top_OnBannerLoaded", 1));
        call("onUnityApplicationPause true");
        int paused = mediations();
        Run.forMs(2500);
        // While paused, 2500 ms brings no new mediation request; resuming must bring one within 5
        // s.
        assertEquals(paused, mediations());

        call("onUnityApplicationPause false");
        assertTrue(Run.until(() -> mediations() > paused, 5000));

        call("loadFullscreenBanner example-interstitial");
        assertTrue(sent("Fullscreen_OnBannerLoaded", 1));
        call("onUnityApplicationQuit");
        Run.forMs(100);
        int quit = mediations();
        // After quit the container is empty, and 2500 ms more adds no mediation request.
        assertEquals(0, bannerContainer().getChildCount());
        Run.forMs(2500);
        assertEquals(quit, mediations());
        // The destroyed interstitial no longer hears its activity.
        call("showFullscreenBanner");
        assertTrue(Run.until(() -> !Run.activities.isEmpty(), 5000));
        close(Run.activities.get(0));
        Run.forMs(500);
        // The player still shows and closes, but no close message reaches Unity.
        assertEquals(0, count(UnityPlayer.messages, "Privito.Fullscreen_OnBannerClose()"));
    }

    /**
     * Counts every mediation request the class-wide server has had, earlier tests included, so
     * tests compare differences rather than absolute values.
     */
    private static int mediations() {
        return server.requests("/v4/mediation").size();
    }

    private Object call(String line) throws Exception {
        Object result = UnityRun.call(wrapper, line);
        // Lets 50 ms run after each call so that work posted by the wrapper happens before the
        // test looks.
        Run.forMs(50);
        return result;
    }

    /** Waits until Unity has had the message the given number of times. */
    private static boolean sent(String method, int times) {
        return Run.until(() -> count(UnityPlayer.messages, "Privito." + method + "()") >= times, 10000);
    }

    private static long count(List<String> messages, String message) {
        // Counts while holding the list's lock, so additions made under the same lock cannot
        // interleave with the stream.
        synchronized (messages) {
            return messages.stream().filter(message::equals).count();
        }
    }

    private FrameLayout bannerContainer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This holds as long as nothing is added to the content view after the banner container.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private void assertContainer(int widthDp, int heightDp, int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerContainer().getLayoutParams();
        // dpToPx is the wrapper's own conversion, so the check holds at any screen density.
        assertEquals(wrapper.dpToPx(widthDp), params.width);
        assertEquals(wrapper.dpToPx(heightDp), params.height);
        assertEquals(gravity, params.gravity);
        assertEquals(1, bannerContainer().getChildCount());
    }

    /** Follows the link of each page under the view, as a tap on the creative does. */
    private static void tap(View view) {
        if (view instanceof WebView) {
            // Only the client is asked to handle a fixed landing URL on the class server; no page
            // is loaded.
            shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading((WebView) view, server.baseUrl() + "/track/landing/unity");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tap(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void close(Activity shown) {
        // The same VAST close button id closes both interstitials and video players here; 100 ms
        // then runs for the close to take effect.
        shown.findViewById(com.privito.sdk.vast.R.id.amp_vast_close).performClick();
        Run.forMs(100);
    }
}
