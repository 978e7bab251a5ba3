/*
 * Loads a banner on the "core-logger" unit, waits for it to fail with EMPTY, then releases the app
 * and looks for the ad's destroy message among the batches posted to /log. The matching event's
 * level, service and meta uuidType are checked. tearDown configures Logger with null settings so
 * that later tests in the same process do not keep remote logging on.
 */
package com.privito.sdk.network;

import com.privito.example.ExampleActivity;
import com.privito.sdk.ServerRule;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.BannerSize;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.logged;
import static com.privito.sdk.ServerRule.until;

/**
 * A11: the handshake's REMOTE_LOGGER settings switch remote logging on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoggingTest {

    /**
     * The text searched for, first across /log request bodies and then within one batch's events.
     */
    private static final String DESTROYED = "Destroy ad ID: core-logger";

    @Rule
    public final ServerRule server = new ServerRule("core");

    @After
    public void tearDown() {
        // As a handshake without REMOTE_LOGGER does, for the other tests.
        Logger.configure(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void theSdksEventsArriveAtTheLoggerEndpoint() throws Exception {
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Its settings' batchSize of 0 gives the default batch.
        app.loadBanner("core-logger", BannerSize.BANNER_SIZE_320x50);
        assertTrue(until(() -> logged("Banner onAdFailed EMPTY")));

        // The destroy message awaited below comes after this release.
        app.release();

        // Waits for any /log body holding the text; that batch can also hold other events.
        assertTrue(until(() -> server.requests("/log").stream().anyMatch(r -> r.body.contains(DESTROYED))));
        JSONArray events = new JSONArray(server.requests("/log").stream()
                .filter(r -> r.body.contains(DESTROYED)).findFirst().get().body);
        JSONObject event = null;
        // Keeps the last event in the batch whose message contains the text.
        for (int i = 0; i < events.length(); i++) {
            event = events.getJSONObject(i).getString("message").contains(DESTROYED) ? events.getJSONObject(i) : event;
        }
        assertEquals("INFO", event.getString("level"));
        assertEquals("ANDROID", event.getString("service"));
        assertEquals("GAID", event.getJSONObject("meta").getString("uuidType"));
    }
}
