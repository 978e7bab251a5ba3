package com.privito.sdk.banner;

/**
 * The host activity's lifecycle events that an ad follows.
 */
public interface LifecycleCallback extends ActivityResumedCallback, ActivityPausedCallback, ActivityDestroyedCallback {
}
