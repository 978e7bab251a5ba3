/*
 * Hosts an MRAID creative in a JavaScript-enabled WebView. The bridge script is loaded in front of
 * the creative's HTML, so window.mraid exists before the creative's own scripts run. Bridge calls
 * arrive off the main thread and are posted to the main thread, where dispatch turns them into
 * listener calls. The loaded and destroyed flags decide which page events are reported. destroy
 * must be the last call, because it frees the WebView.
 */
package com.privito.sdk.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.privito.sdk.mraid.internal.MRAIDLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an MRAID creative in a WebView. The bridge script is put in front of the creative's HTML;
 * its mraid.* calls reach {@link Bridge#call} and, with the links the user follows once the page
 * has loaded, become listener calls on the main thread. After destroy nothing is reported.
 */
public class MRAIDView extends FrameLayout {

    /**
     * The script reads the native object under this name as window.mraidBridge, so both sides must
     * use the same string.
     */
    static final String BRIDGE_NAME = "mraidBridge";

    /**
     * The plainest MRAID 2.0 surface: state and events live in the page, every action goes to the
     * native bridge. "ready" fires when the page has loaded. %s is the placement type.
     */
    private static final String MRAID_JS = "(function () {\n"
            + "  var bridge = window." + BRIDGE_NAME + ", listeners = {}, state = 'loading',\n"
            + "      resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0};\n"
            + "  function fire(event, args) {\n"
            + "    (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args || []); });\n"
            + "  }\n"
            + "  window.mraid = {\n"
            + "    getVersion: function () { return '2.0'; },\n"
            + "    getState: function () { return state; },\n"
            + "    getPlacementType: function () { return '%s'; },\n"
            + "    isViewable: function () { return true; },\n"
            + "    supports: function () { return false; },\n"
            + "    addEventListener: function (event, l) { (listeners[event] = listeners[event] || []).push(l); },\n"
            + "    removeEventListener: function (event, l) {\n"
            + "      var ls = listeners[event] || [], i = ls.indexOf(l);\n"
            + "      if (i >= 0) ls.splice(i, 1);\n"
            + "    },\n"
            + "    useCustomClose: function () {},\n"
            + "    open: function (url) { bridge.call('open', url); },\n"
            + "    close: function () { bridge.call('close', ''); },\n"
            + "    expand: function (url) { bridge.call('expand', url || ''); },\n"
            + "    setResizeProperties: function (p) { resizeProperties = p; },\n"
            + "    getResizeProperties: function () { return resizeProperties; },\n"
            + "    resize: function () { bridge.call('resize', JSON.stringify(resizeProperties)); },\n"
            + "    createCalendarEvent: function (p) { bridge.call('createCalendarEvent', JSON.stringify(p)); },\n"
            + "    playVideo: function (url) { bridge.call('playVideo', url); },\n"
            + "    storePicture: function (url) { bridge.call('storePicture', url); }\n"
            + "  };\n"
            + "  window.addEventListener('load', function () {\n"
            + "    state = 'default';\n"
            + "    fire('ready');\n"
            + "    fire('viewableChange', [true]);\n"
            + "  });\n"
            + "})();\n";

    /**
     * Created in the constructor and owned by this view; destroy frees it.
     */
    @NonNull
    private final WebView webView;
    @NonNull
    private final MRAIDNativeFeatureListener nativeFeatureListener;
    @NonNull
    private final MRAIDViewListener viewListener;
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first onPageFinished; it decides whether a navigation is the creative loading
     * itself or a user link.
     */
    private boolean loaded;
    /**
     * Checked on the main thread before each posted bridge call and each page callback, so nothing
     * reaches the listeners after destroy.
     */
    private boolean destroyed;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MRAIDView(@NonNull Context context,
                     @Nullable String baseUrl,
                     @NonNull String html,
                     @NonNull MRAIDNativeFeatureListener nativeFeatureListener,
                     @NonNull MRAIDViewListener viewListener,
                     boolean isInterstitial) {
        super(context);
        this.nativeFeatureListener = nativeFeatureListener;
        this.viewListener = viewListener;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The chrome client only sends console messages to the MRAID log; the WebViewClient below
        // handles page load and links.
        webView.setWebChromeClient(new MRAIDWebChromeClient());
        webView.setWebViewClient(new Client());
        // Registered before loading, so the bridge exists when the prepended script first reads
        // window.mraidBridge.
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The script's only % is the placement slot, so format just fills in "interstitial" or
        // "inline".
        final String bridgeScript = String.format(MRAID_JS, isInterstitial ? "interstitial" : "inline");
        // The script tag comes first so its window.mraid object is defined before any script in
        // the creative runs.
        webView.loadDataWithBaseURL(baseUrl, "<script>" + bridgeScript + "</script>" + html,
                "text/html", "UTF-8", null);
    }

    public void onResume() {
        WebViewUtils.onResume(webView);
    }

    public void onPause() {
        WebViewUtils.onPause(webView, false);
    }

    /**
     * Takes the view off screen and frees the WebView; later page events are ignored.
     */
    public void destroy() {
        // Set before the WebView is freed, so bridge calls that are already posted check it and
        // return.
        destroyed = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        webView.destroy();
    }

    /**
     * Only the tel: and sms: prefixes are special; for example "tel:123" goes to the call feature
     * and any other URL to the browser feature.
     */
    private void openUrl(@NonNull String url) {
        if (url.startsWith("tel:")) {
            nativeFeatureListener.mraidNativeFeatureCallTel(url);
        } else if (url.startsWith("sms:")) {
            nativeFeatureListener.mraidNativeFeatureSendSms(url);
        } else {
            nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
        }
    }

    private void dispatch(@NonNull String command, @NonNull String argument) {
        MRAIDLog.d("mraid." + command + "(" + argument + ")");
        // Each name matches a bridge.call in MRAID_JS; anything else is only logged.
        switch (command) {
            case "open":
                openUrl(argument);
                break;
            case "close":
                viewListener.mraidViewClose(this);
                break;
            case "expand":
                viewListener.mraidViewExpand(this);
                break;
            case "resize":
                try {
                    // optInt gives 0 for any missing field, so a partial object still resizes,
                    // with the missing values as 0.
                    final JSONObject p = new JSONObject(argument);
                    viewListener.mraidViewResize(this, p.optInt("width"), p.optInt("height"),
                            p.optInt("offsetX"), p.optInt("offsetY"));
                } catch (JSONException e) {
                    MRAIDLog.e("Wrong resize properties " + argument, e);
                }
                break;
            case "createCalendarEvent":
                nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(argument);
                break;
            case "playVideo":
                nativeFeatureListener.mraidNativeFeaturePlayVideo(argument);
                break;
            case "storePicture":
                nativeFeatureListener.mraidNativeFeatureStorePicture(argument);
                break;
            default:
                MRAIDLog.w("Unknown MRAID command " + command);
                break;
        }
    }

    /**
     * The page's window.mraidBridge. WebView calls it on a background thread, so each call is
     * posted to the main thread.
     */
    public final class Bridge {

        @JavascriptInterface
        public void call(@Nullable final String command, @Nullable final String argument) {
            // A call without a command is dropped, while a null argument becomes an empty string,
            // so dispatch always gets non-null values.
            if (command == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // destroyed is read when the call runs on the main thread, not when the page
                    // makes it.
                    if (!destroyed) dispatch(command, argument == null ? "" : argument);
                }
            });
        }
    }

    private final class Client extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire more than once, so the flag keeps mraidViewLoaded to the
            // first time.
            if (!loaded && !destroyed) {
                loaded = true;
                viewListener.mraidViewLoaded(MRAIDView.this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before the creative has loaded it may navigate itself; afterwards a navigation is
            // the user following a link.
            if (!loaded || destroyed) {
                // Returning false lets the WebView load the URL itself; returning true below keeps
                // the page where it is and hands the URL to openUrl.
                return false;
            }
            openUrl(url);
            return true;
        }
    }
}
