/*
 * Tests mediation through client ad networks. setUp registers the networks with
 * ExampleActivity.registerMediation after the activity is built. The tests load banners,
 * interstitials and native ads, then check which network's view ends up on screen and which
 * callback events are logged. reports() reads the /v4/reportClientAd bodies that the server rule
 * records and turns them into "network status" strings, and the order of those strings shows the
 * fallback from one network to the next. AdRequest.failNextLoad and AdSettings.failNextLoad make
 * the next load of one network fail, which starts the fallback paths.
 */
package com.privito.sdk.mediation;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.privito.example.ExampleActivity;
import com.privito.sdk.Privito;
import com.privito.sdk.ServerRule;
import com.privito.sdk.nativead.FeedNativeAdView;
import com.privito.sdk.nativead.NativeAdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.logged;
import static com.privito.sdk.ServerRule.until;

/**
 * A8: client networks registered by the example app and chosen by the server's GET_CLIENT_AD
 * commands, served by the AdMob and Facebook stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    /**
     * Applied around every test; the tests read its recorded requests, and reports() builds on
     * them.
     */
    @Rule
    public final ServerRule server = new ServerRule("mediation");
    private ExampleActivity app;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Registered before any load, so the handshake sent by the first load can list the
        // adapters.
        ExampleActivity.registerMediation();
    }

    @After
    public void tearDown() {
        // Birthday and gender are set through static Privito calls, so they are reset to null to
        // keep the targeting test's values out of later tests.
        Privito.setUserBirthday(null);
        Privito.setUserGender(null);
    }

    @Test
    public void registeredNetworksAreAnnouncedToTheServer() throws Exception {
        // Any load sends the handshake; the outcome of this placement is not checked.
        app.loadVideo("med-unknown");

        assertTrue(until(() -> server.requested("/v4/handshake")));
        // The adapters sit at inventory.sdk.clientAdapters in the first handshake body; a missing
        // key throws JSONException, which fails the test.
        JSONArray announced = new JSONObject(server.requests("/v4/handshake").get(0).body)
                .getJSONObject("inventory").getJSONObject("sdk").getJSONArray("clientAdapters");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < announced.length(); i++) {
            names.add(announced.getString(i));
        }
        // Sorted because the order of the announcement is not part of the contract; the expected
        // 13 names are listed in natural String order, so "admob" comes before
        // "admob_ntv_app_inst" and "admob_p1".
        Collections.sort(names);
        assertEquals(Arrays.asList("admob", "admob_ntv_app_inst", "admob_ntv_app_inst_p1",
                "admob_ntv_app_inst_p2", "admob_ntv_cont_ads", "admob_ntv_cont_ads_p1",
                "admob_ntv_cont_ads_p2", "admob_p1", "admob_p2", "doubleclick-adx",
                "doubleclick-adx_ntv_app_inst", "doubleclick-adx_ntv_cont_ads", "facebook"), names);
    }

    @Test
    public void bannerThroughAdMob() throws Exception {
        app.loadBanner("med-banner", BannerSize.BANNER_SIZE_320x50);

        assertTrue(until(() -> logged("Banner onAdLoaded")));
        // The network's own view is added as the first child of the banner container.
        View ad = app.bannerView.getChildAt(0);
        assertTrue(ad instanceof com.google.android.gms.ads.AdView);
        assertTrue(until(() -> logged("Banner onAdOpened")));
        ad.performClick();
        assertTrue(until(() -> logged("Banner onAdClicked")));
        // A single report, saying AdMob succeeded, with no other network tried.
        assertTrue(until(() -> reports().equals(Collections.singletonList("admob OK"))));
        // The click is counted by the server exactly once.
        assertTrue(until(() -> server.requests("/v4/click").size() == 1));
    }

    @Test
    public void bannerHiddenOverAPauseIsCountedShownOnceItAppears() {
        app.loadBanner("med-banner-hidden", BannerSize.BANNER_SIZE_320x50);
        // Hidden before the load ends and kept hidden through a pause and resume; the open event
        // is awaited only after the view becomes visible.
        app.bannerView.setVisibility(View.INVISIBLE);
        assertTrue(until(() -> logged("Banner onAdLoaded")));
        app.banner.onActivityPaused();
        app.banner.onActivityResumed();

        app.bannerView.setVisibility(View.VISIBLE);
        assertTrue(until(() -> logged("Banner onAdOpened")));
    }

    @Test
    public void failedAdMobBannerIsReportedAndFacebookIsTried() throws Exception {
        // Only the next AdMob load fails, so the server's command list moves on to Facebook.
        AdRequest.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        app.loadBanner("med-banner-fallback", BannerSize.BANNER_SIZE_320x50);

        assertTrue(until(() -> logged("Banner onAdLoaded")));
        View ad = app.bannerView.getChildAt(0);
        assertTrue(ad instanceof com.facebook.ads.AdView);
        assertTrue(until(() -> logged("Banner onAdOpened")));
        ad.performClick();
        assertTrue(until(() -> logged("Banner onAdClicked")));
        // The failed AdMob attempt is reported first, then Facebook's success, in request order.
        assertTrue(until(() -> reports().equals(Arrays.asList("admob ERROR", "facebook OK"))));
    }

    @Test
    public void userTargetingReachesTheAdMobRequest() throws Exception {
        Date birthday = new Date(631152000000L);
        Privito.setUserBirthday(birthday);
        Privito.setUserGender(Gender.FEMALE);
        app.loadBanner("med-targeting", BannerSize.BANNER_SIZE_320x50);

        assertTrue(until(() -> logged("Banner onAdLoaded")));
        // Both values must reach the last AdRequest built; Date equality compares the
        // milliseconds.
        assertEquals(birthday, AdRequest.getLastRequest().getBirthday());
        assertEquals(AdRequest.GENDER_FEMALE, AdRequest.getLastRequest().getGender());
    }

    @Test
    public void interstitialThroughFacebook() throws Exception {
        app.loadAndShowInterstitial("med-interstitial");

        assertTrue(until(() -> logged("Interstitial onAdOpened")));
        assertTrue(logged("Interstitial onAdLoaded"));
        // Found by tag in this activity's own decor view, so the Facebook interstitial screen is a
        // view in the app's window.
        View screen = app.getWindow().getDecorView().findViewWithTag("facebook-interstitial");
        // (after a click the SDK reports nothing more, so this one is closed unclicked)
        screen.findViewWithTag("facebook-interstitial-close").performClick();
        assertTrue(until(() -> logged("Interstitial onAdClosed")));
        assertTrue(until(() -> reports().equals(Collections.singletonList("facebook OK"))));
    }

    @Test
    public void emptyFacebookInterstitialIsReportedAndAdMobIsTried() throws Exception {
        // Facebook's next load comes back empty, so AdMob is tried next.
        AdSettings.failNextLoad(AdError.NO_FILL_ERROR_CODE);
        app.loadAndShowInterstitial("med-interstitial-fallback");

        assertTrue(until(() -> logged("Interstitial onAdOpened")));
        View screen = app.getWindow().getDecorView().findViewWithTag("admob-interstitial");
        // A click anywhere on the AdMob screen view counts as the ad click.
        screen.performClick();
        assertTrue(until(() -> logged("Interstitial onAdClicked")));
        assertTrue(until(() -> reports().equals(Arrays.asList("facebook EMPTY", "admob OK"))));
    }

    @Test
    public void nativeAdThroughAdMob() throws Exception {
        app.loadNative("med-native", FeedNativeAdView.BUILDER);

        NativeAdView view = shownNative();
        // A single child: the AdMob view that now wraps the SDK's layout.
        assertEquals(1, view.getChildCount());
        ViewGroup admobView = (ViewGroup) view.getChildAt(0);
        assertTrue(admobView instanceof com.google.android.gms.ads.formats.NativeAppInstallAdView);
        // every view of the SDK's layout moved into the AdMob view
        assertTrue(isInside(view.getTitleView(), admobView));
        assertTrue(isInside(view.getCallToActionView(), admobView));
        assertTrue(isInside(view.getCoverImageView(), admobView));
        // The title comes from AdMob's ad data, not from the server.
        assertEquals("AdMob test app", view.getTitleView().getText().toString());
        assertTrue(until(() -> logged("Native onAdOpened")));
        view.getCallToActionView().performClick();
        assertTrue(until(() -> logged("Native onAdClicked")));
        assertTrue(until(() -> reports().equals(Collections.singletonList("admob_ntv_app_inst OK"))));
    }

    @Test
    public void emptyAdMobNativeIsReportedAndFacebookIsTried() throws Exception {
        // AdMob's native load returns no fill, so the next command goes to Facebook.
        AdRequest.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        app.loadNative("med-native-fallback", FeedNativeAdView.BUILDER);

        NativeAdView view = shownNative();
        assertEquals("Facebook test app", view.getTitleView().getText().toString());
        // The icon image from Facebook's data was loaded into the view.
        assertTrue(view.getIconView().getDrawable() != null);
        assertTrue(until(() -> logged("Native onAdOpened")));
        view.getCallToActionView().performClick();
        assertTrue(until(() -> logged("Native onAdClicked")));
        assertTrue(until(() -> reports().equals(Arrays.asList("admob_ntv_app_inst EMPTY", "facebook OK"))));
        // The first report is the empty AdMob one; it must carry the NATIVE place type, a client
        // latency and a non-empty mediation token.
        JSONObject report = new JSONObject(server.requests("/v4/reportClientAd").get(0).body);
        assertEquals("NATIVE", report.getJSONObject("adPlace").getString("type"));
        assertTrue(report.getJSONObject("latency").has("client"));
        assertFalse(report.getString("mediationToken").isEmpty());
    }

    @Test
    public void contentNativeAdThroughDoubleClick() throws Exception {
        app.loadNative("med-native-content", FeedNativeAdView.BUILDER);

        NativeAdView view = shownNative();
        // The server picked the DoubleClick content format, so a content ad view wraps the layout
        // instead of an app install one.
        assertTrue(view.getChildAt(0) instanceof com.google.android.gms.ads.formats.NativeContentAdView);
        assertEquals("AdMob test content", view.getTitleView().getText().toString());
        assertTrue(until(() -> reports().equals(Collections.singletonList("doubleclick-adx_ntv_cont_ads OK"))));
    }

    /**
     * Waits for the load before showing, and assumes showNative puts the ad view at index 0 of the
     * container.
     */
    private NativeAdView shownNative() {
        assertTrue(until(() -> logged("Native onAdLoaded")));
        app.showNative();
        return (NativeAdView) app.container.getChildAt(0);
    }

    private static boolean isInside(View child, ViewGroup parent) {
        // Walks up the parents from the child itself; the loop ends when a parent is not a View,
        // such as the root, so the result is true only if parent is the child or one of its
        // ancestors.
        for (View v = child; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == parent) {
                return true;
            }
        }
        return false;
    }

    /** "adNetworkId adapterStatus" of each reportClientAd, in order. */
    private List<String> reports() {
        List<String> result = new ArrayList<>();
        for (AdServer.Request request : server.requests("/v4/reportClientAd")) {
            try {
                // optString gives "" for a missing key, so an absent field shows as an empty half
                // of the string.
                JSONObject body = new JSONObject(request.body);
                result.add(body.optString("adNetworkId") + " " + body.optString("adapterStatus"));
            } catch (org.json.JSONException e) {
                // Rethrown unchecked because reports() is called inside until lambdas, which can't
                // throw checked exceptions.
                throw new AssertionError(e);
            }
        }
        return result;
    }
}
