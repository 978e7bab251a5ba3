/*
 * Tests insights signal collection, its stored configuration and its background service, driving
 * the example app or a hooked activity against the ad server that ServerRule starts. Most tests
 * trigger lifecycle or screen broadcasts, then poll the key file named by the stored
 * configuration's current encryption key, or poll the requests the server recorded. Time is moved
 * with Run.later and the Robolectric system clock, and a clock reset simulates a reboot. Helpers
 * at the end reload the configuration from storage on every call, so each check sees what was last
 * saved.
 */
package com.privito.sdk.insights;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.Privito;
import com.privito.sdk.ServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Insights (A12) and the manual lifecycle hooks (A1), run from the example app against the
 * stand-in server on the example inventory, whose insights.json enables resume, pause and screen
 * off but not screen on.
 */
@RunWith(RobolectricTestRunner.class)
public class InsightsTest {

    /**
     * Signal keys as they appear in the uploaded plain JSON. The encrypted lines must not contain
     * them.
     */
    private static final String RESUME = "68C60C9D9DF61B17438427D45879201A";
    private static final String PAUSE = "EF0F9CF00816F57521371D517C73FE06";
    private static final String SCREEN_OFF = "DACFABB058CE510C434166803D12C1A9";

    @Rule
    public final ServerRule server = new ServerRule();
    private Application application;
    private String configUrl;

    @Before
    public void setUp() throws ReflectiveOperationException {
        application = RuntimeEnvironment.getApplication();
        configUrl = server.baseUrl() + "/insights/config";
        // Insights is one per process and each test's application a new process: the listener
        // that the last test registered with its application is gone
        Field listener = Insights.Components.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // The field is private and is reached through setAccessible, so renaming it in
        // Insights.Components makes every test here fail with NoSuchFieldException.
        listener.set(Insights.getInstance().components, null);
    }

    @Test
    public void lifecycleSignalsAreEncryptedToTheCurrentKeyFileForEnabledKeysOnly() throws Exception {
        ExampleActivity.startInsights(application, configUrl);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Screen off is enabled and screen on is not, so only the first of these two broadcasts
        // should add a line.
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the broadcasts before the pause, keeping the three lines
        // in a known order.
        shadowOf(Looper.getMainLooper()).idle();
        activity.pause();

        // resume, screen off and pause; screen on is disabled and the queue keeps their order
        assertTrue(Run.until(() -> lines(currentFile()).size() == 3, 10000));
        // Waits past the run, then counts again so a late extra line would be caught.
        Run.forMs(300);
        List<String> lines = lines(currentFile());
        assertEquals(3, lines.size());
        for (String line : lines) {
            assertFalse(line.contains(RESUME));
            // Each line is one base64 record that decodes to exactly 256 bytes.
            assertEquals(256, Base64.decode(line, Base64.DEFAULT).length);
        }
    }

    @Test
    public void configurationIsFetchedStoredAndFetchedAgainOnceExpired() throws Exception {
        ExampleActivity.startInsights(application, configUrl);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(Run.until(() -> config().encryptionKey != null, 10000));
        Configuration stored = config();
        assertEquals(server.baseUrl() + "/insights/signals", stored.endpointUrl);
        // The stored lifetime is 600,000 ms, which the test later passes with Run.later.
        assertEquals(600000, stored.ttlMillis);
        assertEquals(4, stored.metrics.size());
        assertTrue(stored.isEnabled());
        // The first fetch posts an empty signal list.
        assertEquals("{\"signals\":[]}", configPosts().get(0).body);

        activity.pause();
        assertTrue(Run.until(() -> lines(currentFile()).size() == 2, 10000));
        Run.forMs(300); // the rest of the run
        // The pause within the lifetime must not fetch the configuration again.
        assertEquals(1, configPosts().size());

        Run.later(Duration.ofMillis(stored.ttlMillis));
        activity.resume();
        assertTrue(Run.until(() -> configPosts().size() == 2, 10000));
        // The refetch after expiry posts a body that names the pause key, unlike the first post's
        // empty list.
        assertTrue(configPosts().get(1).body.contains(PAUSE));
        // the refresh keeps the key's expiry: the same run rotates and uploads it
        assertTrue(Run.until(() -> server.requests("/insights/signals").size() == 1, 5000));
        assertTrue(Run.until(() -> !config().isExpired(), 5000));
    }

    @Test
    public void storedTimesHoldAcrossAReboot() throws Exception {
        // The configuration is stored while uptime is a day, so times based on uptime alone would
        // look far in the future after the reset below.
        ShadowSystemClock.advanceBy(Duration.ofDays(1)); // the device has been up a day
        ExampleActivity.startInsights(application, configUrl);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(Run.until(() -> lines(currentFile()).size() == 1, 10000));
        Run.forMs(300); // the rest of the run

        ShadowPausedSystemClock.reset(); // a reboot: uptime starts again, the stored data stays
        // After the reset, uptime is below a day, yet the waits below pass only if the stored
        // configuration and key count as expired.
        Run.later(Duration.ofMillis(config().ttlMillis));
        activity.pause();
        // the configuration and the key have expired: fetched again, the key rotated and uploaded
        assertTrue(Run.until(() -> configPosts().size() == 2, 10000));
        assertTrue(Run.until(() -> server.requests("/insights/signals").size() == 1, 5000));
    }

    @Test
    public void metricDueTimeHoldsAcrossAReboot() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // Saved a day into uptime with a 60,000 ms interval, then the clock is reset and moved
        // 60,000 ms; the interval must still read as elapsed.
        ConfigurationStore.save(application, new Configuration.ConfigurationBuilder(new JSONObject(
                "{\"signals\":[{\"key\":\"m\",\"state\":\"ENABLED\",\"interval\":60000}]}")).build());
        ShadowPausedSystemClock.reset();
        Run.later(Duration.ofMillis(60000));
        assertTrue(config().metrics.get(0).interval.isElapsed());
    }

    @Test
    public void configurationWithoutSignalsIsTaken() throws Exception {
        // The parser is called directly with status 200. A body without signals must give an empty
        // metric list and keep the collection state.
        Configuration taken = new ConfigJob.ConfigResponseParser().createContent(200,
                new ByteArrayInputStream("{\"collectionState\":\"ENABLED\"}".getBytes())).getContent();
        assertTrue(taken.metrics.isEmpty());
        assertEquals(Configuration.CollectionState.ENABLED, taken.state);
    }

    @Test
    public void metricsThatARefreshDropsAreNotLoadedAgain() throws Exception {
        Configuration stored = new Configuration.ConfigurationBuilder(new JSONObject(
                "{\"signals\":[{\"key\":\"a\",\"state\":\"ENABLED\"},{\"key\":\"b\",\"state\":\"ENABLED\"}]}")).build();
        ConfigurationStore.save(application, stored);
        // Saving the merge with an empty signal list, then loading, must not bring back the
        // metrics that the first save stored.
        ConfigurationStore.save(application, stored.mergeWith(
                new Configuration.ConfigurationBuilder(new JSONObject("{\"signals\":[]}")).build()));
        assertTrue(config().metrics.isEmpty());
    }

    @Test
    public void signalTimeHasAsciiDigitsInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // A locale whose default number formatting can use non-ASCII digits. The finally block
        // restores the default so later tests are unaffected.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            String datetime = new Signal(RESUME, true, new Date()).toJson().getString("datetime");
            assertTrue(datetime, datetime.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void failedFetchBacksOff() throws Exception {
        // A path the server does not serve, so every configuration fetch fails.
        configUrl = server.baseUrl() + "/insights/missing";
        ExampleActivity.startInsights(application, configUrl);
        Robolectric.buildActivity(ExampleActivity.class).setup();

        assertTrue(Run.until(() -> configPosts().size() == 1 && config().numFailures == 1, 10000));
        // After the first failure the retry is due within a second. The 700 ms wait below must
        // still show one post.
        assertTrue(config().getTimeUntilExpiry() <= 1000);
        Run.forMs(700);
        assertEquals(1, configPosts().size());
        assertTrue(Run.until(() -> configPosts().size() == 2 && config().numFailures == 2, 3000));
        // After the second failure the wait is longer than a second, so the retry delay grows with
        // numFailures.
        assertTrue(config().getTimeUntilExpiry() > 1000);
        assertFalse(config().isEnabled());
    }

    @Test
    public void adSchedulesTheAlarmWhoseServiceRunsTheJobsAndStopsItself() throws Exception {
        // A Unity host: no lifecycle callbacks, only ads
        ExampleActivity.setInsightsEndpoint(configUrl);
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        app.loadVideo("insights-no-ad");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is more than 15 seconds ahead of now and wakes the device.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 15000);
        alarms.fireAlarm(alarm);

        // the receiver starts the service (Run plays the system), whose run fetches the configuration
        assertTrue(Run.until(() -> configPosts().size() == 1, 10000));
        // The service must stop itself once its work ends, not only when the alarm's job finishes.
        assertTrue(Run.until(() -> shadowOf(Run.service(ScheduleAlarmService.class)).isStoppedBySelf(), 5000));
        assertTrue(config().isEnabled());
    }

    @Test
    public void serviceStartedDuringARunStillStopsItself() throws Exception {
        ExampleActivity.startInsights(application, configUrl);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(Run.until(() -> lines(currentFile()).size() == 1, 10000));
        ServiceController<ScheduleAlarmService> service = Robolectric.buildService(ScheduleAlarmService.class,
                ScheduleAlarmService.createIntent(application)).create();
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off broadcast starts a run, so the service's command arrives while that run
        // is in progress.
        shadowOf(Looper.getMainLooper()).idle(); // the screen's signal starts a run
        service.startCommand(0, 1);
        assertTrue(Run.until(() -> shadowOf(service.get()).isStoppedBySelf(), 5000));
    }

    @Test
    public void serviceStartedAgainDuringItsFlushStopsOnceTheFlushIsDone() throws Exception {
        ExampleActivity.setInsightsEndpoint(configUrl);
        ServiceController<ScheduleAlarmService> service = Robolectric.buildService(ScheduleAlarmService.class,
                ScheduleAlarmService.createIntent(application)).create();
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        // Two commands back to back: the service is still running right after the second, and
        // stops itself within five seconds.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(Run.until(() -> shadowOf(service.get()).isStoppedBySelf(), 5000));
    }

    @Test
    public void sampleFileThatCannotBeOpenedLeavesTheRestOfTheRun() throws Exception {
        ExampleActivity.startInsights(application, configUrl);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(Run.until(() -> lines(currentFile()).size() == 1, 10000));
        Run.forMs(300); // the rest of the run
        Configuration before = config();
        File file = currentFile();
        // Replacing the key file with a directory of the same name makes it fail to open for
        // writing.
        assertTrue(file.delete() && file.mkdir()); // no longer opens for writing

        Run.later(Duration.ofMillis(before.sendIntervalMillis));
        activity.pause();
        // Success is a new key id, so the rotation still happens after a failed write.
        assertTrue(Run.until(() -> !before.encryptionKey.id.equals(config().encryptionKey.id), 5000));
    }

    @Test
    public void rotatedKeyFileIsUploadedDecryptedAndDeleted() throws Exception {
        ExampleActivity.startInsights(application, configUrl);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity.pause();
        assertTrue(Run.until(() -> lines(currentFile()).size() == 2, 10000));
        Run.forMs(300); // the rest of the run
        Configuration before = config();
        File retired = currentFile();

        Run.later(Duration.ofMillis(before.sendIntervalMillis));
        activity.resume();
        // Success needs both an upload and the retired key file removed from disk.
        assertTrue(Run.until(() -> !server.requests("/insights/signals").isEmpty() && !retired.exists(), 10000));

        List<String> keys = new ArrayList<>();
        // Each uploaded line is a JSON array whose first object carries the signal key and the
        // value true.
        for (String line : server.requests("/insights/signals").get(0).body.split("\n")) {
            JSONArray signals = new JSONArray(line);
            keys.add(signals.getJSONObject(0).getString("key"));
            assertEquals(true, signals.getJSONObject(0).get("value"));
        }
        // Three signals in the order resume, pause and resume.
        assertEquals(List.of(RESUME, PAUSE, RESUME), keys);
        // The retired key list empties after the upload, and the current key id differs from the
        // one used before.
        assertTrue(Run.until(() -> config().encryptionKeys.isEmpty(), 5000));
        assertNotEquals(before.encryptionKey.id, config().encryptionKey.id);
    }

    @Test
    public void manualHooksRunTheSameChainWithoutLifecycleCallbacks() throws Exception {
        ExampleActivity.setInsightsEndpoint(configUrl);
        ActivityController<HookedActivity> activity = Robolectric.buildActivity(HookedActivity.class).setup();
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        activity.pause();

        assertTrue(Run.until(() -> lines(currentFile()).size() == 3, 10000));
        // One configuration fetch, the same as the lifecycle-callback path gives.
        assertEquals(1, configPosts().size());
    }

    @Test
    public void endpointSetAfterTheStartTakesTheLifecycleSignals() throws Exception {
        ExampleActivity.startInsights(application, server.baseUrl() + "/insights/missing");
        ExampleActivity.setInsightsEndpoint(configUrl);
        Robolectric.buildActivity(ExampleActivity.class).setup();

        // Only the resume line is written and no later line follows, proving the lifecycle signals
        // went through the endpoint set second.
        assertTrue(Run.until(() -> lines(currentFile()).size() == 1, 10000));
        Run.forMs(300);
        assertEquals(1, lines(currentFile()).size());
        assertFalse(server.requested("/insights/missing"));
    }

    /** A host without lifecycle callbacks: its activity hands its resume and pause to the SDK. */
    public static class HookedActivity extends Activity {
        @Override
        protected void onResume() {
            super.onResume();
            // Reported after the platform's own resume.
            Privito.onActivityResumed(this);
        }

        @Override
        protected void onPause() {
            // Reported before the platform's own pause.
            Privito.onActivityPaused(this);
            super.onPause();
        }
    }

    private Configuration config() {
        return ConfigurationStore.load(application);
    }

    private List<AdServer.Request> configPosts() {
        // The server records paths, so the base URL is cut from the configuration URL to get the
        // request prefix.
        return server.requests(configUrl.substring(server.baseUrl().length()));
    }

    private File currentFile() {
        SignalRecord key = config().encryptionKey;
        // Null while no encryption key is stored. lines treats that as an empty file.
        return key == null ? null
                : new File(application.getDir("com_privito_insights", Context.MODE_PRIVATE), key.id);
    }

    private static List<String> lines(File file) {
        try {
            // A missing or not yet created file reads as empty, so the polling checks can start
            // before the first signal is written. An IOException is rethrown unchecked so the
            // method can be used inside lambdas.
            return file == null || !file.exists() ? Collections.<String>emptyList() : Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
