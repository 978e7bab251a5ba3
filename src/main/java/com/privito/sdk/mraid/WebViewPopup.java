package com.privito.sdk.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.privito.sdk.mraid.internal.MRAIDLog;

/**
 * Shows at most one full-screen popup at a time, held in a static field. It follows a URL's
 * redirects in a hidden WebView and then hands the final URL to an external viewer.
 */
public final class WebViewPopup {

    /**
     * Static, so only one popup can exist; show() closes any earlier one first.
     */
    @Nullable
    private static PopupWindow webViewPopup;

    @SuppressLint("SetJavaScriptEnabled")
    public static void show(@NonNull Activity activity, @NonNull String url, @Nullable Integer popupAnimationId, @Nullable PopupWindow.OnDismissListener dismissListener) {
        if (!activity.isFinishing()) {
            if (webViewPopup != null) {
                close();
            }
            // A link the WebView cannot load, such as an app store's, goes to the external viewer.
            if (!URLUtil.isNetworkUrl(url)) {
                openUrl(activity, url);
                return;
            }

            final View displayView = activity.getWindow().getDecorView();
            final RelativeLayout popupView = new RelativeLayout(activity);
            popupView.setBackgroundColor(Color.TRANSPARENT);

            // Set up UI elements.
            final RelativeLayout contentView = new RelativeLayout(activity);
            popupView.addView(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            contentView.setPadding(1, 1, 1, 1);
            contentView.setBackgroundColor(Color.rgb(255, 255, 255));

            // Create and initialize the web view that follows the URL's redirects.
            final WebView webView = new WebView(activity);
            contentView.addView(webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((RelativeLayout.LayoutParams) webView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new MRAIDWebChromeClient());

            webView.setWebViewClient(new WebViewClient() {
                // These flags tell a redirect chain apart from the final page. Only one
                // onPageFinished with no redirect pending counts as the end.
                boolean loadingFinished = true;
                boolean redirect = false;
                // Keeps the external viewer from opening more than once if onPageFinished fires
                // again, and from opening after an error.
                boolean marketShown = false;

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    loadingFinished = false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    // On any load error the popup is dismissed, and the external viewer is not
                    // opened, not even by the onPageFinished that follows the error.
                    close();
                    marketShown = true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                    MRAIDLog.d(String.format("in webview %s loaded url %s", webView.getClass().getCanonicalName(), url));

                    // A new URL arriving before the current page has finished marks a redirect.
                    if (!loadingFinished) {
                        redirect = true;
                    }

                    loadingFinished = false;
                    // A link the WebView cannot load, such as an app store's, ends the chain: it
                    // goes to the external viewer at once.
                    if (!URLUtil.isNetworkUrl(url)) {
                        WebViewPopup.close();
                        WebViewPopup.openUrl(activity, url);
                        marketShown = true;
                        return true;
                    }
                    // Loads every web URL in this WebView and returns true, so redirects never
                    // leave to another app part-way through.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A pending redirect keeps loadingFinished false. The else branch below clears
                    // the flag, so the next finish can count as the end.
                    if (!redirect) {
                        loadingFinished = true;
                    }

                    // Once the redirects have settled, hand the final URL to an external viewer.
                    if (loadingFinished && !redirect && !marketShown) {
                        // Closes before launching so the popup does not stay over the viewer. The
                        // activity is the context for startActivity.
                        WebViewPopup.close();
                        WebViewPopup.openUrl(activity, url);
                        marketShown = true;
                    } else {
                        redirect = false;
                    }
                }
            });

            // Display the popup and load the URL in the web view
            try {
                // Any failure here is only logged. The URL still loads below, so the redirect
                // handling can still open the viewer.
                webViewPopup = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                if (null != popupAnimationId) {
                    webViewPopup.setAnimationStyle(popupAnimationId);
                }
                webViewPopup.setOnDismissListener(dismissListener);
                webViewPopup.showAtLocation(displayView, Gravity.CENTER, 0, 0);
            } catch (Exception ex) {
                MRAIDLog.e("WebView creation failed!", ex);
            }

            // The popup stays invisible while it resolves redirects; the user only sees the
            // external viewer.
            popupView.setVisibility(View.INVISIBLE);

            MRAIDLog.d(String.format("in webview %s loaded url %s", webView.getClass().getCanonicalName(), url));
            webView.loadUrl(url);
        }
    }

    /**
     * Safe to call repeatedly. The field is always cleared once set, and dismiss errors are
     * logged, not thrown.
     */
    public static void close() {
        try {
            if (webViewPopup != null) {
                if (webViewPopup.isShowing()) {
                    webViewPopup.dismiss();
                }

                webViewPopup = null;
            }
        } catch (Exception e) {
            MRAIDLog.e("Close WebView error!", e);
        }
    }

    private static void openUrl(@NonNull Context context, @NonNull String url) {
        try {
            // With no app able to handle the URL, startActivity throws. That is logged and the
            // error is swallowed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            MRAIDLog.d(String.format("May be used wrong URL [%s], exception: %s", url, e.toString()));
        }
    }
}
