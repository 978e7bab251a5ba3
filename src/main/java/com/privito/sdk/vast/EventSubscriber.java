package com.privito.sdk.vast;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Events subscriber.
 *
 * @see EventManager#subscribe
 */
public interface EventSubscriber {

    /**
     * Handles received event
     *
     * @param context Context to use to perform logic.
     * @param action  An Action.
     *                Action is a real event name.
     * @param extras  The data comes from the event sender
     */
    void onReceive(@NonNull Context context, @Nullable String action, @Nullable Bundle extras);
}
