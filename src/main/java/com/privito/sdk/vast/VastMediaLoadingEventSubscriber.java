/*
 * Carries media caching results through EventManager. sendLoaded and sendError publish a complete
 * or error event with a Bundle keyed by request URL, and an instance subscribed to getEventActions
 * filters those events by its own request URL and calls its Listener. onReceive runs on
 * EventManager's executor thread, so Listener callbacks arrive on that thread too. An event that
 * arrives while no listener is set is discarded, not held back.
 */
package com.privito.sdk.vast;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.vast.util.VASTLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VastMediaLoadingEventSubscriber implements EventSubscriber {

    /**
     * The two actions this class both publishes and handles; passing this list to
     * EventManager.subscribe registers for both of them.
     */
    @NonNull
    private static final List<String> loadingActions = Collections.unmodifiableList(Arrays.asList(
            "com.privito.sdk.vast.action.media.load.complete",
            "com.privito.sdk.vast.action.media.load.error"
    ));

    /**
     * Only events whose "request_url" extra equals this value reach the listener; events for other
     * URLs are skipped without any callback.
     */
    @NonNull
    private final String requestUrl;

    @Nullable
    private Listener listener;

    public VastMediaLoadingEventSubscriber(@NonNull String requestUrl) {
        this.requestUrl = requestUrl;
    }

    @NonNull
    public static List<String> getEventActions() {
        return loadingActions;
    }

    public static void sendError(@NonNull Context context,
                                 @NonNull String requestUrl,
                                 @Nullable String errorMessage) {
        // These keys must match the ones onReceive reads. errorMessage may be null and then
        // reaches onError as null.
        Bundle data = new Bundle();
        data.putString("request_url", requestUrl);
        data.putString("error_message", errorMessage);
        EventManager.getInstance().publish(context, "com.privito.sdk.vast.action.media.load.error", data);
    }

    public static void sendLoaded(@NonNull Context context,
                                  @NonNull String requestUrl,
                                  @NonNull String cacheUrl) {
        Bundle data = new Bundle();
        data.putString("request_url", requestUrl);
        data.putString("cache_url", cacheUrl);
        EventManager.getInstance().publish(context, "com.privito.sdk.vast.action.media.load.complete", data);
    }

    @Override
    public void onReceive(@NonNull Context context,
                          @Nullable String action,
                          @Nullable Bundle extras) {
        // Checked before the switch, because switching on a null String throws
        // NullPointerException.
        if ((action == null) || (extras == null)) {
            VASTLog.d("VastMediaLoadingEventSubscriber received empty message");
            return;
        }
        // Read once, as setListener may clear the field on another thread meanwhile.
        final Listener listener = this.listener;
        switch (action) {
            case "com.privito.sdk.vast.action.media.load.complete": {
                if (listener != null) {
                    String url = extras.getString("request_url");
                    // equals on the non-null field returns false for a missing extra, so an event
                    // without "request_url" is ignored.
                    if (requestUrl.equals(url)) {
                        String cacheUrl = extras.getString("cache_url");
                        VASTLog.d("Vast media cached. Cache Url: " + cacheUrl);
                        // A complete event without a cache URL is reported through onError with a
                        // fixed message, so a matching event still leads to exactly one callback.
                        if (cacheUrl != null) {
                            listener.onLoaded(url, cacheUrl);
                        } else {
                            VASTLog.d("Vast media cache url is null. Request Url: " + url);
                            listener.onError(url, "cache url is null");
                        }
                    }
                }
                break;
            }
            case "com.privito.sdk.vast.action.media.load.error": {
                if (listener != null) {
                    String url = extras.getString("request_url");
                    if (requestUrl.equals(url)) {
                        String message = extras.getString("error_message");
                        VASTLog.d("Vast media failed to cache. Request Url: " + url);
                        listener.onError(url, message);
                    }
                }
                break;
            }
            default:
                VASTLog.d("VastMediaLoadingEventSubscriber Unknown action [" + action + "]");
        }
    }

    /**
     * May be called from any thread. onReceive reads the field once per event, so a change takes
     * effect from the next event.
     */
    public void setListener(@Nullable final Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onLoaded(@NonNull String requestUrl,
                      @NonNull String cacheUrl);

        void onError(@NonNull String requestUrl,
                     @Nullable String error);
    }
}
