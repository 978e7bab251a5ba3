package com.privito.sdk.nativead;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.banner.EndpointMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;

import standin.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A5: native ads in the SDK's views, loaded, shown and tracked through the example app.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {

    private AdServer server;
    private ExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(Paths.get("src/test/resources/inventory/native")).start();
        EndpointMap.setHandshakeUrl(server.baseUrl());
        ExampleActivity.events.clear();
        Run.opened.clear();
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedAdShowsAssetsReportsImpressionWhenSeenAndOpensClickUrl() {
        activity.loadNative("native-show", FeedNativeAdView.BUILDER);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdLoaded"), 5000));

        activity.showNative();
        NativeAdView view = activity.nativeAd.getAdView();
        assertSame(view, activity.container.getChildAt(0));
        assertEquals("Green Tea", view.getTitleView().getText().toString());
        assertEquals("Fresh leaves every week.", view.getTextView().getText().toString());
        assertEquals("Order", view.getCallToActionView().getText().toString());
        assertEquals(4f, view.getStarRatingView().getRating(), 0.01f);
        assertNotNull(view.getIconView().getDrawable());
        assertNotNull(view.getCoverImageView().getDrawable());
        assertNotNull(((ImageView) view.findViewById(com.privito.sdk.R.id.native_ad_choices_icon)).getDrawable());

        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdOpened"), 5000));
        assertTrue(Run.until(() -> !server.requests("/track/impression/native").isEmpty(), 5000));
        assertEquals(1, server.requests("/v4/impression").size());

        view.getTitleView().performClick();
        assertTrue(Run.until(() -> !server.requests("/track/click/native").isEmpty(), 5000));
        assertEquals(1, server.requests("/v4/click").size());
        assertTrue(ExampleActivity.events.contains("Native onAdClicked"));
        assertEquals(server.baseUrl() + "/landing/native", Run.opened.get(0).getDataString());
    }

    @Test
    public void listAndGridViewsShowTheAdOfAServerCommand() {
        activity.loadNative("native-server", ListNativeAdView.BUILDER);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdLoaded"), 5000));
        activity.showNative();
        NativeAdView list = activity.nativeAd.getAdView();
        assertTrue(list instanceof ListNativeAdView);
        assertEquals("Blue Kettle", list.getTitleView().getText().toString());
        assertEquals(View.GONE, list.getTextView().getVisibility());
        assertNotNull(list.getIconView().getDrawable());

        ExampleActivity.events.clear();
        activity.loadNative("native-server", GridNativeAdView.BUILDER);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdLoaded"), 5000));
        activity.showNative();
        NativeAdView grid = activity.nativeAd.getAdView();
        assertTrue(grid instanceof GridNativeAdView);
        assertEquals("Buy", grid.getCallToActionView().getText().toString());
        assertNotNull(grid.getCoverImageView().getDrawable());
        assertEquals(2, server.requests("/v4/getAd").size());
    }

    @Test
    public void vastTagPlaysInTheMediaContainerWhenTheServerAllowsVideo() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.loadNative("native-video", FeedNativeAdView.BUILDER);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdLoaded"), 5000));
        assertTrue(Run.until(() -> !server.requests("/files/native/video.mp4").isEmpty(), 5000));

        activity.showNative();
        NativeAdView view = activity.nativeAd.getAdView();
        assertEquals(View.GONE, view.getCoverImageView().getVisibility());

        assertTrue(Run.until(() -> !server.requests("/track/vast/native-start").isEmpty(), 5000));
        assertTrue(Run.until(() -> !server.requests("/track/impression/video").isEmpty(), 5000));
        assertTrue(ExampleActivity.events.contains("Native onAdOpened"));
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdCompleted"), 5000));
        assertTrue(Run.until(() -> !server.requests("/v4/videoCompleted").isEmpty(), 5000));

        // A second render replaces the media instead of adding another player.
        activity.nativeAd.renderAdView(view);
        ViewGroup media = view.getMediaContainerView();
        int players = 0;
        for (int i = 0; i < media.getChildCount(); i++) {
            players += media.getChildAt(i).getId() == com.privito.sdk.R.id.amp_core_media_view ? 1 : 0;
        }
        assertEquals(1, players);
    }

    @Test
    public void dynamicViewIsBuiltFromTheServerTemplate() {
        activity.loadNative("native-dynamic", DynamicNativeAdView.BUILDER);
        assertTrue(Run.until(() -> ExampleActivity.events.contains("Native onAdLoaded"), 5000));
        assertEquals(1, server.requests("/files/native/template.json").size());

        activity.showNative();
        NativeAdView view = activity.nativeAd.getAdView();
        // Both children of the template's root: the content and the AdChoice corner.
        assertEquals(2, view.getChildCount());
        assertEquals("Green Tea", view.getTitleView().getText().toString());
        assertEquals("Order", view.getCallToActionView().getText().toString());
        assertNotNull(view.getCoverImageView().getDrawable());
    }
}
