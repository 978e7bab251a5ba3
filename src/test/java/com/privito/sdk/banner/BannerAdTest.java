/*
 * Tests the banner flow through the example activity against the ad server that ServerRule starts
 * on the banner inventory. Each test loads a banner by ad place id, then waits up to ten seconds
 * through until for a callback that the example activity logs or for a request the server records.
 * It then inspects the JSON bodies of those requests. The rule's server and handshake URL are in
 * place before setUp builds the activity.
 */
package com.privito.sdk.banner;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.privito.example.ExampleActivity;
import com.privito.example.LoadingWebView;
import com.privito.example.Run;
import com.privito.sdk.ServerRule;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mraid.MRAIDView;
import com.privito.sdk.mraid.WebViewPopup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /**
     * The banner inventory comes first, with the example inventory behind it for anything it
     * lacks.
     */
    @Rule
    public final ServerRule server = new ServerRule("banner");
    private ExampleActivity app;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so loadBanner can be called
        // on a live activity.
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @Test
    public void showsItsCreativeAndReportsTheImpressionOnlyOnceVisible() throws Exception {
        app.loadBanner("banner-320", BannerSize.BANNER_SIZE_320x50);
        // Hidden before the ad arrives, so the test can tell loading apart from being seen.
        app.bannerView.setVisibility(View.INVISIBLE);

        assertTrue(until(() -> logged("Banner onAdLoaded")));
        assertTrue(creative(webView()).contains(">banner-320<"));
        // Lets a second pass in which an early impression would have been requested.
        Run.forMs(1000);
        // Neither the creative's own tracking URL nor the SDK's impression report may have been
        // requested while the view is invisible.
        assertFalse(server.requested("/track/impression/banner-320") || server.requested("/v4/impression"));

        app.bannerView.setVisibility(View.VISIBLE);
        assertTrue(until(() -> server.requested("/track/impression/banner-320") && server.requested("/v4/impression")));
        // The mediation request must carry the requested 320x50 size under adPlace.size.
        JSONObject size = new JSONObject(server.requests("/v4/mediation").get(0).body)
                .getJSONObject("adPlace").getJSONObject("size");
        assertEquals(320, size.getInt("w"));
        assertEquals(50, size.getInt("h"));
    }

    @Test
    public void linkOrMraidOpenOpensTheUrlAndReportsOneClick() {
        app.loadBanner("banner-click", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdLoaded")));
        WebView webView = webView();
        String landing = server.baseUrl() + "/track/landing/banner-click";

        // Calling the WebViewClient directly acts as a tap on a link inside the creative.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing);
        // One tap should produce the creative's click tracking, the SDK's click report and exactly
        // one opened intent.
        assertTrue(until(() -> server.requested("/track/click/banner-click") && server.requested("/v4/click") && Run.opened.size() == 1));
        assertEquals(landing, Run.opened.get(0).getDataString());
        assertTrue(logged("Banner onAdClicked"));

        ((MRAIDView.Bridge) shadowOf(webView).getJavascriptInterface("mraidBridge")).call("open", landing + "?again");
        assertTrue(until(() -> Run.opened.size() == 2));
        // The bridge's open below opened a second URL, yet the click report was still sent only
        // once.
        assertEquals(1, server.requests("/v4/click").size());
    }

    @Test
    public void refreshesAfterTheServersInterval() {
        app.loadBanner("banner-refresh", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdLoaded")));
        // Exactly one mediation request before the refresh, so the next check proves a second
        // request came without another load call.
        assertEquals(1, server.requests("/v4/mediation").size());

        // The refresh interval comes from the server's answer. The second request and second
        // onAdLoaded must both arrive within the ten-second wait.
        assertTrue(until(() -> server.requests("/v4/mediation").size() >= 2
                && ExampleActivity.events.stream().filter("Banner onAdLoaded"::equals).count() >= 2));
    }

    @Test
    public void unfilledAndErrorAnswersReachTheCallbackAndRuleTheNextLoad() throws Exception {
        app.loadBanner("banner-empty", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdFailed EMPTY")));
        // The handshake key that AdUnitStorage keeps for this place is the one sent in the
        // mediation body.
        assertEquals(AdUnitStorage.getInstance("banner-empty", AdType.BANNER).getHandshakeKey(),
                new JSONObject(server.requests("/v4/mediation").get(0).body).getJSONObject("handshake").getString("key"));
        // No fill starts the handshake's COOLDOWN: the next load fails without asking the server.
        app.loadBanner("banner-empty", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdFailed ERROR")));
        // Still one mediation request: the failed second load never reached the server.
        assertEquals(1, server.requests("/v4/mediation").size());

        ExampleActivity.events.clear();
        app.loadBanner("banner-error", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdFailed ERROR")));
        // After an error answer no ad view is left in the banner container.
        assertEquals(0, app.bannerView.getChildCount());
        // An error answer ends the session: the next load starts with a new handshake.
        app.loadBanner("banner-error", BannerSize.BANNER_SIZE_320x50);
        // The trailing ampersand in the prefix stops the match from also counting a place id that
        // merely begins with banner-error.
        assertTrue(until(() -> server.requests("/v4/handshake?adPlaceId=banner-error&").size() == 2));
    }

    @Test
    public void whenTheFirstCommandFailsTheNextFetchesGetAdAndShowsTheAnswer() throws Exception {
        app.loadBanner("banner-fallback", BannerSize.BANNER_SIZE_320x50);
        // A load asked for while the next command's ad loads starts no second request.
        assertTrue(until(() -> server.requests("/v4/getAd").size() == 2));
        // Asked for while the second getAd is still in flight. The counts below show it added no
        // request.
        app.banner.reloadAd();

        assertTrue(until(() -> server.requested("/track/impression/banner-fallback") && server.requested("/v4/impression")));
        assertEquals(2, server.requests("/v4/getAd").size());
        assertEquals(1, server.requests("/v4/mediation").size());
        assertTrue(creative(webView()).contains(">banner-fallback<"));
        // The impression report names the answer's network and the token that the mediation gave.
        String token = new JSONObject(server.requests("/v4/getAd").get(1).body).getString("mediationToken");
        JSONObject impression = new JSONObject(server.requests("/v4/impression").get(0).body);
        // A non-empty token keeps the next equality from passing on two empty strings.
        assertFalse(token.isEmpty());
        assertEquals(token, impression.getString("mediationToken"));
        assertEquals("privito", impression.getString("adNetworkId"));
        assertEquals("BANNER", impression.getJSONObject("adPlace").getString("type"));
    }

    @Test
    @Config(shadows = ShadowWebView.class)
    public void anAppStoreLinkOrAClickThroughThatRedirectsToOneOpensThatLink() {
        String store = "market://details?id=com.example";
        // A store link is opened as an intent without showing a page.
        WebViewPopup.show(app, store, null, null);
        assertTrue(until(() -> Run.opened.size() == 1));

        String landing = server.baseUrl() + "/track/landing/banner-click";
        WebViewPopup.show(app, landing, null, null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Reaches the page's WebView as the first child of the first child of the popup's content,
        // so a change to the popup's layout breaks this lookup.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0);

        // The page starts loading the landing URL and then redirects to the store link, which must
        // open as the second intent.
        shadowOf(page).getWebViewClient().onPageStarted(page, landing, null);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, store);
        assertTrue(until(() -> Run.opened.size() == 2));
        assertEquals(store, Run.opened.get(1).getDataString());
    }

    private WebView webView() {
        // The banner container's first child is the MRAIDView, and its first child is the
        // creative's WebView.
        return (WebView) ((MRAIDView) app.bannerView.getChildAt(0)).getChildAt(0);
    }

    private static String creative(WebView webView) {
        // The HTML last handed to loadDataWithBaseURL, which the tests search for the creative's
        // marker text.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
