package com.privito.sdk.banner;

import android.webkit.WebView;

import com.privito.example.ExampleActivity;
import com.privito.example.LoadingWebView;
import com.privito.example.Run;
import com.privito.sdk.ServerRule;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mraid.MRAIDView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.logged;
import static com.privito.sdk.ServerRule.until;
import static org.robolectric.Shadows.shadowOf;

/**
 * A2 and A9 for banners, run from the example app against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class BannerAdTest {

    @Rule
    public final ServerRule server = new ServerRule("banner");
    private ExampleActivity app;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @Test
    public void eachSizeShowsItsCreativeAndReportsTheImpressionOnceVisible() throws Exception {
        for (BannerSize size : new BannerSize[]{BannerSize.BANNER_SIZE_320x50, BannerSize.BANNER_SIZE_728x90}) {
            final String id = "banner-" + size.width;
            ExampleActivity.events.clear();
            app.loadBanner(id, size);

            assertTrue(until(() -> server.requested("/track/impression/" + id) && server.requested("/v4/impression")));
            assertTrue(logged("Banner onAdLoaded"));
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
        assertTrue(until(() -> logged("Banner onAdLoaded")));
        WebView webView = webView();
        String landing = server.baseUrl() + "/track/landing/banner-click";

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing);
        assertTrue(until(() -> server.requested("/track/click/banner-click") && server.requested("/v4/click") && Run.opened.size() == 1));
        assertEquals(landing, Run.opened.get(0).getDataString());
        assertTrue(logged("Banner onAdClicked"));

        ((MRAIDView.Bridge) shadowOf(webView).getJavascriptInterface("mraidBridge")).call("open", landing + "?again");
        assertTrue(until(() -> Run.opened.size() == 2));
        assertEquals(1, server.requests("/v4/click").size());
    }

    @Test
    public void refreshesAfterTheServersInterval() {
        app.loadBanner("banner-refresh", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdLoaded")));
        assertEquals(1, server.requests("/v4/mediation").size());

        assertTrue(until(() -> server.requests("/v4/mediation").size() >= 2
                && ExampleActivity.events.stream().filter("Banner onAdLoaded"::equals).count() >= 2));
    }

    @Test
    public void unfilledAndErrorAnswersReachTheCallback() {
        app.loadBanner("banner-empty", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdFailed EMPTY")));

        app.loadBanner("banner-error", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdFailed ERROR")));
        assertEquals(0, app.bannerView.getChildCount());
    }

    @Test
    public void whenTheFirstCommandFailsTheNextFetchesGetAdAndShowsTheAnswer() {
        app.loadBanner("banner-fallback", BannerSize.BANNER_SIZE_320x50);

        assertTrue(until(() -> server.requested("/track/impression/banner-fallback")));
        assertEquals(2, server.requests("/v4/getAd").size());
        assertTrue(creative(webView()).contains(">banner-fallback<"));
    }

    private WebView webView() {
        return (WebView) ((MRAIDView) app.bannerView.getChildAt(0)).getChildAt(0);
    }

    private static String creative(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
