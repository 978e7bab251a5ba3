package com.privito.sdk.banner;

import android.webkit.WebView;

import com.privito.example.ExampleActivity;
import com.privito.example.LoadingWebView;
import com.privito.example.Run;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mraid.MRAIDView;

import org.json.JSONObject;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A2 and A9 for banners, run from the example app against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class BannerAdTest {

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
    public void eachSizeShowsItsCreativeAndReportsTheImpressionOnceVisible() throws Exception {
        for (BannerSize size : new BannerSize[]{BannerSize.BANNER_SIZE_320x50, BannerSize.BANNER_SIZE_728x90}) {
            final String id = "banner-" + size.width;
            ExampleActivity.events.clear();
            app.loadBanner(id, size);

            assertTrue(Run.until(() -> requested("/track/impression/" + id) && requested("/v4/impression"), 10000));
            assertTrue(ExampleActivity.events.contains("Banner onAdLoaded"));
            assertTrue(creative(webView()).contains(">" + id + "<"));
            JSONObject adPlace = new JSONObject(server.requests("/v4/mediation").get(size.width == 320 ? 0 : 1).body)
                    .getJSONObject("adPlace");
            assertEquals(size.width, adPlace.getJSONObject("size").getInt("w"));
            assertEquals(size.height, adPlace.getJSONObject("size").getInt("h"));
        }
    }

    @Test
    public void linkOrMraidOpenOpensTheUrlAndReportsOneClick() {
        app.loadBanner("banner-click", BannerSize.BANNER_SIZE_320x50);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Banner onAdLoaded"), 10000));
        WebView webView = webView();
        String landing = server.baseUrl() + "/track/landing/banner-click";

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing);
        assertTrue(Run.until(() -> requested("/track/click/banner-click") && requested("/v4/click") && Run.opened.size() == 1, 10000));
        assertEquals(landing, Run.opened.get(0).getDataString());
        assertTrue(ExampleActivity.events.contains("Banner onAdClicked"));

        ((MRAIDView.Bridge) shadowOf(webView).getJavascriptInterface("mraidBridge")).call("open", landing + "?again");
        assertTrue(Run.until(() -> Run.opened.size() == 2, 10000));
        assertEquals(1, server.requests("/v4/click").size());
    }

    @Test
    public void refreshesAfterTheServersInterval() {
        app.loadBanner("banner-refresh", BannerSize.BANNER_SIZE_320x50);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Banner onAdLoaded"), 10000));
        assertEquals(1, server.requests("/v4/mediation").size());

        assertTrue(Run.until(() -> server.requests("/v4/mediation").size() == 2
                && ExampleActivity.events.stream().filter("Banner onAdLoaded"::equals).count() == 2, 10000));
    }

    @Test
    public void unfilledAndErrorAnswersReachTheCallback() {
        app.loadBanner("banner-empty", BannerSize.BANNER_SIZE_320x50);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Banner onAdFailed EMPTY"), 10000));

        app.loadBanner("banner-error", BannerSize.BANNER_SIZE_320x50);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Banner onAdFailed ERROR"), 10000));
        assertEquals(0, app.bannerView.getChildCount());
    }

    @Test
    public void serverAdCommandShowsTheGetAdAnswer() {
        app.loadBanner("banner-server", BannerSize.BANNER_SIZE_320x50);

        assertTrue(Run.until(() -> requested("/track/impression/banner-server"), 10000));
        assertTrue(requested("/v4/getAd"));
        assertTrue(creative(webView()).contains(">banner-server<"));
    }

    @Test
    public void whenTheFirstCommandFailsTheNextIsShown() {
        app.loadBanner("banner-fallback", BannerSize.BANNER_SIZE_320x50);

        assertTrue(Run.until(() -> ExampleActivity.events.contains("Banner onAdLoaded"), 10000));
        assertTrue(requested("/v4/getAd"));
        assertTrue(creative(webView()).contains(">banner-fallback<"));
    }

    @Test
    public void hiddenBannerLeavesTheScreen() {
        app.loadBanner("banner-hide", BannerSize.BANNER_SIZE_320x50);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Banner onAdLoaded"), 10000));

        app.hideBanner();
        assertEquals(0, app.bannerView.getChildCount());
    }

    private boolean requested(String pathPrefix) {
        return !server.requests(pathPrefix).isEmpty();
    }

    private WebView webView() {
        return (WebView) ((MRAIDView) app.bannerView.getChildAt(0)).getChildAt(0);
    }

    private static String creative(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
