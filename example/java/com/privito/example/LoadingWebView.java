package com.privito.example;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Plays the device's WebView in Robolectric: each page it is given "loads", so its clients hear
 * onPageStarted and onPageFinished, though nothing is fetched, drawn or run. Scripts' calls are
 * made by the caller through the page's JavaScript interface, as the page would.
 * Use with {@code @Config(shadows = LoadingWebView.class)}.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The clients hear the page callbacks inside the load call, before super records the load.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // This works the same way as loadUrl. Run.tapLink later reads the data that super records
        // here.
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
