package com.privito.sdk.network;

import com.privito.example.Run;
import com.privito.sdk.ServerRule;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A11: the handshake's REMOTE_LOGGER settings switch remote logging on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoggingTest {

    @Rule
    public final ServerRule server = new ServerRule("core");

    @After
    public void tearDown() {
        // As a handshake without REMOTE_LOGGER does, for the other tests.
        Logger.configure(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void logEventsArriveAtTheLoggerEndpoint() throws Exception {
        CoreCalls.mediate("core-logger", AdType.BANNER);

        Logger.info("core remote event");

        assertTrue(Run.until(() -> server.requests("/log").stream()
                .anyMatch(r -> r.body.contains("core remote event")), 10000));
        JSONArray events = new JSONArray(server.requests("/log").stream()
                .filter(r -> r.body.contains("core remote event")).findFirst().get().body);
        JSONObject event = events.getJSONObject(events.length() - 1);
        assertEquals("INFO", event.getString("level"));
        assertEquals("ANDROID", event.getString("service"));
        assertEquals("GAID", event.getJSONObject("meta").getString("uuidType"));
    }

    @Test
    public void zeroBatchSizeStillGivesASessionAndLogs() {
        CoreCalls.mediate("core-logger-batch0", AdType.BANNER);

        assertTrue(AdUnitStorage.getInstance("core-logger-batch0", AdType.BANNER).hasValidHandshake());
        Logger.warn("core batch event");
        assertTrue(Run.until(() -> server.requests("/log").stream()
                .anyMatch(r -> r.body.contains("core batch event")), 10000));
    }
}
