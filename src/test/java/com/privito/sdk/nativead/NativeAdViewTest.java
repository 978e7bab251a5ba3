/*
 * Tests native ads rendered in the SDK's own views: feed, list, grid and server-template layouts.
 * Robolectric builds a fresh ExampleActivity before each test, the test loads an ad with a view
 * builder, shows it, and checks the view's assets along with the impression, click and video
 * tracking requests recorded by the server rule. Video tests intercept playback through
 * Robolectric's ShadowMediaPlayer and compare what is played against the MediaStorage cache. One
 * test drives NativeAdResourceLoader directly to check what happens when a new load replaces a
 * running one. Another checks how TemplateCache and AdUnitStorage keep and refresh a server
 * template.
 */
package com.privito.sdk.nativead;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.ServerRule;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.LayoutConfig;
import com.privito.sdk.banner.TemplateCache;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.utils.MediaStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.logged;
import static com.privito.sdk.ServerRule.until;

/**
 * A5: native ads in the SDK's views, loaded, shown and tracked through the example app.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {

    /**
     * Applied around every test; the server name picks the native setup the loads below go to.
     */
    @Rule
    public final ServerRule server = new ServerRule("native");
    private ExampleActivity activity;

    @Before
    public void setUp() {
        // A new activity for each test, so nativeAd and its view don't carry over between tests.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    @Test
    public void feedAdShowsAssetsReportsImpressionWhenSeenAndOpensClickUrl() {
        activity.loadNative("native-show", FeedNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));

        activity.showNative();
        // The view that showNative rendered, read back to check its assets.
        NativeAdView view = activity.nativeAd.getAdView();
        assertEquals("Green Tea", view.getTitleView().getText().toString());
        assertEquals("Fresh leaves every week.", view.getTextView().getText().toString());
        assertEquals("Order", view.getCallToActionView().getText().toString());
        // The rating is a float, so it is compared with a 0.01 tolerance.
        assertEquals(4f, view.getStarRatingView().getRating(), 0.01f);
        assertNotNull(view.getIconView().getDrawable());
        assertNotNull(view.getCoverImageView().getDrawable());
        // The AdChoices icon is found by the SDK's id, and its image must have been loaded too.
        assertNotNull(((ImageView) view.findViewById(com.privito.sdk.R.id.native_ad_choices_icon)).getDrawable());

        assertTrue(until(() -> logged("Native onAdOpened")));
        assertTrue(until(() -> server.requested("/track/impression/native") && server.requested("/v4/impression")));

        // A click on the title counts as an ad click, like the call to action.
        view.getTitleView().performClick();
        // Run.opened collects the intents the app starts; exactly one must open the landing page.
        assertTrue(until(() -> server.requested("/track/click/native") && server.requested("/v4/click")
                && Run.opened.size() == 1));
        assertTrue(logged("Native onAdClicked"));
        // The landing URL sits under the server's base URL, so it is built from baseUrl().
        assertEquals(server.baseUrl() + "/landing/native", Run.opened.get(0).getDataString());
    }

    @Test
    public void aNewResourceLoadReplacesTheOneInFlight() throws Exception {
        // Used outside the ad flow, so only its own replace behaviour is tested.
        NativeAdResourceLoader loader = new NativeAdResourceLoader(activity);
        List<String> results = new ArrayList<>();
        // Two loads go back to back on the same loader with the same icon URL, and each listener
        // records its title and outcome.
        for (String title : new String[]{"first", "second"}) {
            loader.load(new NativeAdData.AdData.Builder(new JSONObject().put("title", title)
                    .put("icon", server.baseUrl() + "/files/native/icon.png")).build(), new NativeAdResourceLoader.Listener() {
                @Override
                public void onAllResourceLoaded(@NonNull NativeAdData.AdData adData) {
                    results.add(title + " loaded");
                }

                @Override
                public void onFailedToLoad(@NonNull IOException e) {
                    results.add(title + " failed");
                }
            });
        }
        assertTrue(until(() -> results.contains("second loaded")));
        // Only the second result may appear: the replaced first load must report neither loaded
        // nor failed.
        assertEquals(Collections.singletonList("second loaded"), results);
    }

    @Test
    public void listAndGridViewsShowTheAdOfAServerCommand() {
        activity.loadNative("native-server", ListNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
        activity.showNative();
        NativeAdView list = activity.nativeAd.getAdView();
        assertTrue(list instanceof ListNativeAdView);
        assertEquals("Blue Kettle", list.getTitleView().getText().toString());
        // The list view's text view is GONE for this ad.
        assertEquals(View.GONE, list.getTextView().getVisibility());
        assertNotNull(list.getIconView().getDrawable());

        // Cleared so the wait below sees the second load's event, not the first one.
        ExampleActivity.events.clear();
        activity.loadNative("native-server", GridNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
        activity.showNative();
        NativeAdView grid = activity.nativeAd.getAdView();
        assertTrue(grid instanceof GridNativeAdView);
        assertEquals("Buy", grid.getCallToActionView().getText().toString());
        assertNotNull(grid.getCoverImageView().getDrawable());
        // The grid load made its own getAd request instead of reusing the list's ad.
        assertEquals(2, server.requests("/v4/getAd").size());
    }

    @Test
    public void vastTagPlaysInTheMediaContainerWhenTheServerAllowsVideo() {
        List<DataSource> sources = new ArrayList<>();
        // Records every data source the player is given and reports media 1000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sources.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        activity.loadNative("native-video", FeedNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
        // The media file is downloaded during load, before the ad is shown.
        assertTrue(until(() -> server.requested("/files/native/video.mp4")));

        activity.showNative();
        NativeAdView view = activity.nativeAd.getAdView();
        // The cover image is hidden while the video takes its place.
        assertEquals(View.GONE, view.getCoverImageView().getVisibility());

        assertTrue(until(() -> server.requested("/track/vast/native-start")));
        // The player plays the cached copy of the media file.
        File cached = new File(new MediaStorage(activity, AdType.NATIVE.ttlMillis())
                .getCacheUrl(server.baseUrl() + "/files/native/video.mp4"));
        assertTrue(cached.isFile());
        // The first source given to the player is the cached file's URI, not the remote URL.
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(cached)), sources.get(0));
        assertTrue(until(() -> server.requested("/track/impression/video")));
        assertTrue(logged("Native onAdOpened"));
        // Completion follows once the 1000 ms duration set above has played.
        assertTrue(until(() -> logged("Native onAdCompleted")));
        assertTrue(until(() -> server.requested("/v4/videoCompleted")));

        // A second render replaces the media instead of adding another player.
        activity.nativeAd.renderAdView(view);
        ViewGroup media = view.getMediaContainerView();
        int players = 0;
        for (int i = 0; i < media.getChildCount(); i++) {
            // Counts only the children that carry the media view id; any other children of the
            // container are ignored.
            players += media.getChildAt(i).getId() == com.privito.sdk.R.id.amp_core_media_view ? 1 : 0;
        }
        assertEquals(1, players);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void fullscreenOnALowDensityScreenMeasuresAndKeepsTheVideoPlayingAtItsSize() {
        Run.videosLast(1000);
        activity.loadNative("example-native-video", FeedNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
        activity.showNative();
        View vast = activity.nativeAd.getAdView().findViewById(com.privito.sdk.R.id.amp_vast_native_view);
        assertTrue(until(() -> server.requested("/track/vast/native-start")));
        TextureView video = vast.findViewById(com.privito.sdk.R.id.amp_vast_surface);
        // Kept to check that the same surface comes back after the fullscreen move.
        SurfaceTexture surface = video.getSurfaceTexture();

        // The player gives no content size here, so the video keeps filling its parent.
        vast.findViewById(com.privito.sdk.R.id.amp_vast_fullscreen).performClick();
        ViewGroup.LayoutParams size = video.getLayoutParams();
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) both pass, so this rules out only a view
        // collapsed to 0.
        assertTrue(size.width != 0 && size.height != 0);
        // The move keeps the player, and the view gets back the surface that it draws into.
        assertTrue(until(() -> logged("Native onAdCompleted")));
        // assertSame checks that it is the same SurfaceTexture instance, not an equal one.
        assertSame(surface, video.getSurfaceTexture());
        assertEquals(View.VISIBLE, vast.getVisibility());
    }

    @Test
    public void adWhoseVideoFailsToCacheIsCountedSeenAsAnImageAd() {
        activity.loadNative("native-video-nomedia", FeedNativeAdView.BUILDER);
        // Waits until the missing media file has been requested as well as the ad loaded.
        assertTrue(until(() -> logged("Native onAdLoaded") && server.requested("/files/native/missing.mp4")));
        // The media file's download fails, which comes back as a cache error.
        Run.forMs(1000);

        activity.showNative();
        // Without its video, the ad's impression is still tracked when shown.
        assertTrue(until(() -> server.requested("/track/impression/nomedia")));
        assertTrue(logged("Native onAdOpened"));
    }

    @Test
    public void dynamicViewIsBuiltFromTheServerTemplate() {
        activity.loadNative("native-dynamic", DynamicNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
        // One template download for the first load.
        assertEquals(1, server.requests("/files/native/template.json").size());
        // Kept for the next loads, unexpired for the answer's Cache-Control max-age.
        assertTrue(TemplateCache.load(activity, "native-dynamic").isUsable());
        // Once expired, the server's 304 Not Modified keeps the cached template for another max-age.
        LayoutConfig expired = TemplateCache.load(activity, "native-dynamic").toBuilder().setExpiration(0L).build();
        TemplateCache.save(activity, "native-dynamic", expired);
        AdUnitStorage.getInstance("native-dynamic", AdType.NATIVE).setDynamicLayoutTemplate(expired);
        ExampleActivity.events.clear();
        activity.loadNative("native-dynamic", DynamicNativeAdView.BUILDER);
        assertTrue(until(() -> logged("Native onAdLoaded")));
        // The expired template made the second load request the file again.
        assertEquals(2, server.requests("/files/native/template.json").size());
        // The answer to that request made the cached template usable again.
        assertTrue(TemplateCache.load(activity, "native-dynamic").isUsable());

        activity.showNative();
        NativeAdView view = activity.nativeAd.getAdView();
        // Both children of the template's root: the content and the AdChoice corner.
        assertEquals(2, view.getChildCount());
        // The texts and cover image are bound into the views built from the template.
        assertEquals("Green Tea", view.getTitleView().getText().toString());
        assertEquals("Order", view.getCallToActionView().getText().toString());
        assertNotNull(view.getCoverImageView().getDrawable());
    }
}
