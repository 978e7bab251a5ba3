/*
 * Holds a key parsed from a JSON response, together with the wall-clock moment it stops being
 * usable, computed at construction from a time-to-live in minutes. The Builder reads both fields
 * from the response and build creates the token. isValid and isExpired then compare against the
 * current time, and clear drops the key so both checks treat the token as unusable.
 */
package com.privito.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.network.response.ResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExpiringToken {

    // FIELDS --------------------------------------------------------------------------------------

    private final long expiryMillis;
    @Nullable
    private String key;
    private final int ttlMinutes;


    // INIT ----------------------------------------------------------------------------------------

    private ExpiringToken(@Nullable String key, int ttlMinutes) {
        this.key = key;
        this.ttlMinutes = ttlMinutes;
        // Example: ttl 5 gives now + 5 * 60 * 1000 = now + 300000 ms; the long literals keep the
        // product in long arithmetic.
        this.expiryMillis = System.currentTimeMillis() + ttlMinutes * 60L * 1000L;
    }


    // PUBLIC METHODS ------------------------------------------------------------------------------

    boolean isExpired() {
        // At the exact expiry millisecond neither check holds, since isExpired needs expiry before
        // now and isValid needs it after.
        return (TextUtils.isEmpty(key) || expiryMillis < System.currentTimeMillis());
    }

    public boolean isValid() {
        return (!TextUtils.isEmpty(key) && expiryMillis > System.currentTimeMillis());
    }

    @Nullable
    public String getKey() {
        return key;
    }

    void clear() {
        // After this, isExpired returns true and isValid false regardless of time, because both
        // test the key for emptiness first.
        this.key = null;
    }


    // BUILDER -------------------------------------------------------------------------------------

    public static class Builder {

        // FIELDS ----------------------------------------------------------------------------------

        @Nullable
        private final String key;

        @Nullable
        private Integer ttlMinutes;


        // PUBLIC METHODS --------------------------------------------------------------------------

        public Builder(@NonNull JSONObject responseData) throws ResponseException {
            try {
                // getString and getInt throw JSONException for a missing or non-coercible field,
                // which is rethrown as ResponseException carrying the raw response.
                this.key = responseData.getString("key");
                this.ttlMinutes = responseData.getInt("ttl");
            } catch (JSONException ex) {
                throw new ResponseException("Couldn't parse response: [" + responseData + ']', ex);
            }
        }

        @NonNull
        public ExpiringToken build() {
            if (ttlMinutes == null) {
                // A zero ttl makes expiry equal creation time, so isValid is false at once.
                ttlMinutes = 0;
            }
            return new ExpiringToken(key, ttlMinutes);
        }

    }

}
