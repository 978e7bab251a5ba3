/*
 * Hook that adds shared metadata to a LogEvent before RemoteLogger applies extras and queues it.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;

interface MetaInjector {
    void inject(@NonNull LogEvent logEvent);
}
