/*
 * Opens a read stream on a URL string; a malformed string or failed connection reaches the caller
 * as IOException.
 */
package com.privito.sdk.vast.util;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlUtils {

    @NonNull
    public static InputStream openStream(final @NonNull String url) throws IOException {
        final URL transportUrl = new URL(url);
        return transportUrl.openStream();
    }

}
