/*
 * A Parcelable pair of durations, filled by a Builder that works like two stopwatches on elapsed
 * realtime. Each measure is started and stopped on its own. A stop without an earlier start leaves
 * the value at -1. asJson writes only the measured values, so a Latency with nothing measured
 * serializes to an empty object.
 */
package com.privito.sdk.mediation;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Milliseconds an ad took: the client network's load and the download of its resources (cdn).
 * -1 means not measured, and the key is left out.
 */
public final class Latency implements Parcelable {
    public static final Parcelable.Creator<Latency> CREATOR = new Parcelable.Creator<Latency>() {
        @Override
        public Latency createFromParcel(Parcel in) {
            // Fields are read in the same order writeToParcel writes them: client first, then cdn.
            return new Latency(in.readLong(), in.readLong());
        }

        @Override
        public Latency[] newArray(int size) {
            return new Latency[size];
        }
    };

    private final long clientMillis;
    private final long cdnMillis;

    Latency(long clientMillis, long cdnMillis) {
        this.clientMillis = clientMillis;
        this.cdnMillis = cdnMillis;
    }

    @NonNull
    public JSONObject asJson() {
        final JSONObject json = new JSONObject();
        try {
            // The check is >= 0 so that a measured zero is still written.
            if (clientMillis >= 0) {
                json.put("client", clientMillis);
            }
            if (cdnMillis >= 0) {
                json.put("cdn", cdnMillis);
            }
        } catch (JSONException e) {
            // only numbers are put
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(clientMillis);
        dest.writeLong(cdnMillis);
    }

    public static class Builder {
        private long clientStart = -1;
        private long clientMillis = -1;
        private long cdnStart = -1;
        private long cdnMillis = -1;

        public synchronized void startClientMeasure() {
            // elapsedRealtime keeps counting through deep sleep and is not affected by changes to
            // the wall clock.
            clientStart = SystemClock.elapsedRealtime();
        }

        public synchronized void stopClientMeasure() {
            if (clientStart >= 0) {
                // For example, a start at 10000 and a stop at 10350 give 350. Calling stop again
                // later overwrites that with the longer span measured from the same start.
                clientMillis = SystemClock.elapsedRealtime() - clientStart;
            }
        }

        public synchronized void startCdnMeasure() {
            cdnStart = SystemClock.elapsedRealtime();
        }

        public synchronized void stopCdnMeasure() {
            if (cdnStart >= 0) {
                cdnMillis = SystemClock.elapsedRealtime() - cdnStart;
            }
        }

        @Nullable
        public synchronized Latency build() {
            // A measure that was never stopped stays at -1 and is left out of asJson.
            return new Latency(clientMillis, cdnMillis);
        }
    }
}
