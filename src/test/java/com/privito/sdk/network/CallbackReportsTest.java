package com.privito.sdk.network;

import android.os.SystemClock;

import com.privito.example.ExampleActivity;
import com.privito.example.LoadingWebView;
import com.privito.sdk.ServerRule;
import com.privito.sdk.mediation.BannerSize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.until;

/**
 * A10: a report that fails goes out again through CallbackService, each time after a longer wait.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class CallbackReportsTest {

    @Rule
    public final ServerRule server = new ServerRule("core");

    @Test
    public void failedReportIsSentAgainAfterADelayThatGrows() {
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        // The banner's impression URL answers 404; each try is timed on the looper's clock.
        app.loadBanner("core-retry", BannerSize.BANNER_SIZE_320x50);
        // The first send and two retries.
        long[] tries = new long[3];
        for (int i = 0; i < tries.length; i++) {
            final int sent = i + 1;
            assertTrue(until(() -> server.requests("/gone/impression").size() == sent));
            // The looper's clock, the same one the retry delays run on.
            tries[i] = SystemClock.uptimeMillis();
        }

        // One second, then two.
        long first = tries[1] - tries[0];
        long second = tries[2] - tries[1];
        // A 10 ms margin below each nominal wait of 1000 ms and 2000 ms, which double from one try
        // to the next.
        assertTrue(first + " ms, then " + second + " ms", first >= 990 && second >= 1990);
    }
}
