package com.privito.sdk.nativead;

import android.app.Activity;

import com.privito.example.Run;
import com.unity3d.player.UnityPlayer;
import com.wrapper.privito.adswrapperandroid.AdsWrapperAndroid;

import org.json.JSONObject;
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
 * U6 groundwork: Unity's loadNativeAd loads a native ad into a feed view and tells Unity nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityNativeAdTest {

    private AdServer server;

    @Before
    public void setUp() {
        server = new AdServer(Paths.get("src/test/resources/inventory/native")).start();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadNativeAdLoadsTheAdAndItsImages() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsWrapperAndroid wrapper = new AdsWrapperAndroid();
        wrapper.init(server.baseUrl(), true);

        wrapper.loadNativeAd("native-unity");

        assertTrue(Run.until(() -> server.requests("/files/native/").size() == 3, 5000));
        JSONObject getAd = new JSONObject(server.requests("/v4/getAd").get(0).body);
        assertEquals("native-unity", getAd.getJSONObject("adPlace").getString("id"));
        assertEquals("unity-1", getAd.getString("requestData"));
        Run.forMs(200);
        assertEquals(0, UnityPlayer.messages.size());
    }
}
