/*
 * Resumes and pauses a WebView. On Honeycomb and later it calls the public onResume and onPause
 * directly. On older releases it invokes them by name through reflection and swallows any failure.
 */
package com.privito.sdk.mraid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.privito.sdk.utils.ReflectionMethodBuilderFactory;

public final class WebViewUtils {

    private WebViewUtils() {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void onResume(@NonNull final WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        } else {
            // Before Honeycomb the method is reached by reflection, and any exception, such as a
            // failed lookup, is dropped so resuming never fails the caller.
            try {
                ReflectionMethodBuilderFactory.create(webView, "onResume").execute();
            } catch (Exception ignored) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void onPause(@NonNull final WebView webView, boolean isFinishing) {
        // Only when the host is finishing is the current load stopped and a new load issued before
        // pausing; a plain pause keeps the page as it is.
        if (isFinishing) {
            webView.stopLoading();
            webView.loadUrl("");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            try {
                ReflectionMethodBuilderFactory.create(webView, "onPause").execute();
            } catch (Exception ignored) {
            }
        }
    }
}
