/*
 * Persists a placement's layout template on disk under the app cache directory and reads it back.
 * save turns the template into JSON, encodes the UTF-8 bytes with ByteCodec and writes the result.
 * load reverses those steps and rebuilds the template with LayoutConfig.Builder. Both resolve the
 * same per-placement file through getTemplateFile. Both swallow I/O, codec and JSON errors, so a
 * failed save gives no signal and a failed load returns null.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.utils.ByteCodec;
import com.privito.sdk.utils.CodecException;
import com.privito.sdk.utils.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateCache {

    public static void save(@NonNull Context context, @NonNull String placementId, @NonNull LayoutConfig layoutTemplate) {
        final File file = getTemplateFile(context, placementId);
        if (file == null) {
            return;
        }

        try {
            final byte[] screenBytes = layoutTemplate.toJson().toString().getBytes(Charset.forName("UTF-8"));
            // The encoded string is written as UTF-8 bytes; load hands what IoUtils.read returns
            // back to ByteCodec.decode.
            IoUtils.write(file, new ByteArrayInputStream(ByteCodec.encode(screenBytes).getBytes("UTF8")));
        } catch (IOException | CodecException | JSONException ignored) {
        }
    }

    @Nullable
    public static LayoutConfig load(@NonNull Context context, @NonNull String placementId) {
        final File file = getTemplateFile(context, placementId);
        // A missing or empty file counts as no cached template and skips the decode attempt.
        if (file == null || !file.exists() || file.length() == 0) {
            return null;
        }

        LayoutConfig result = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] screenBytes = ByteCodec.decode(IoUtils.read(is));
            JSONObject layout = new JSONObject(new String(screenBytes, Charset.forName("UTF-8")));
            result = new LayoutConfig.Builder(layout).build();
        } catch (IOException | CodecException | JSONException ignored) {
        } finally {
            // Closed in finally, so the stream is released both on success and after a swallowed
            // error.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    @Nullable
    private static File getTemplateFile(@NonNull Context context, @NonNull String placementId) {
        File templateDir = getTemplateDir(context);
        // Example: placement "home" maps to <cacheDir>/templates/home.template, with the placement
        // id used as-is in the file name.
        return templateDir != null
                ? new File(templateDir.getAbsolutePath() + '/' + placementId + ".template")
                : null;
    }

    @Nullable
    private static File getTemplateDir(@NonNull Context context) {
        File templateDir = new File(context.getCacheDir().getAbsolutePath() + "/templates");
        // The directory is created on first use; if mkdir fails, the error is logged and the null
        // result makes save and load do nothing.
        if (!templateDir.exists() && !templateDir.mkdir()) {
            Logger.error("Failed to create template cache dir");
            templateDir = null;
        }
        return templateDir;
    }

}
