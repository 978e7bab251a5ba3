package com.privito.sdk.mraid;

/**
 * Receives the creative's requests for device features: links, calls, messages, calendar events,
 * pictures and videos.
 */
public interface MRAIDNativeFeatureListener {

    /**
     * URLs arrive whole, scheme included. eventJSON is the creative's calendar object serialized
     * with JSON.stringify.
     */
    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);
}
