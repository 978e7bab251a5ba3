package com.privito.example;

import com.privito.sdk.Privito;
import com.privito.sdk.banner.EndpointMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import standin.AdServer;

/**
 * The SDK's start: the example app run in Robolectric against the stand-in ad server, each format's part in
 * turn (or only those named in -Dparts), printing every callback.
 * <pre>mvn test -Dtest=ExampleApp -Dinventory=example/inventory [-Dparts=banner,video]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(Paths.get(System.getProperty("inventory", "example/inventory"))).start();
        List<String> parts = Arrays.asList(System.getProperty("parts", "banner,video,native,mediation,insights").split(","));
        try {
            EndpointMap.setHandshakeUrl(server.baseUrl());
            Privito.setDebugMode(true);
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            if (parts.contains("banner")) {
                app.bannerPart(server.baseUrl());
            }
            if (parts.contains("video")) {
                app.videoPart(server.baseUrl());
            }
            if (parts.contains("native")) {
                app.nativePart(server.baseUrl());
            }
            if (parts.contains("mediation")) {
                app.mediationPart();
            }
            if (parts.contains("insights")) {
                app.insightsPart(server.baseUrl());
            }
        } finally {
            server.stop();
        }
    }
}
