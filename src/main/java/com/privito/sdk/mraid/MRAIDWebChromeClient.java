/*
 * Sends each JavaScript console message, with its source and line, to the MRAID debug log.
 */
package com.privito.sdk.mraid;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.privito.sdk.mraid.internal.MRAIDLog;

/**
 * Sends the page's console messages to the MRAID log.
 */
public class MRAIDWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        MRAIDLog.d("JS console", consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        // Returning true marks the message as handled by this client.
        return true;
    }
}
