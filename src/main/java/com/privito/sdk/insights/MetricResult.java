/*
 * Wraps the collected values of one metric in an unmodifiable list, with a subclass for each value
 * type; single-value subclasses pass a one-element list. A result either carries values (possibly
 * none, as in EmptyResult) or flags missing permissions with an empty list. The two private
 * constructors keep these cases apart, and only nested classes can call them.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

abstract class MetricResult {
    @NonNull
    final List<Object> values;
    final boolean noPermissions;

    /**
     * Subclasses copy their input into a new ArrayList first, so later changes to the caller's
     * collection do not show through.
     */
    private MetricResult(@NonNull List<Object> values) {
        this.values = Collections.unmodifiableList(values);
        this.noPermissions = false;
    }

    /**
     * Values are always empty here, so a no-permissions result yields no signals.
     */
    private MetricResult(boolean noPermissions) {
        this.values = Collections.emptyList();
        this.noPermissions = noPermissions;
    }

    static class JsonResult extends MetricResult {
        JsonResult(@NonNull Collection<JSONObject> values) {
            super(new ArrayList<Object>(values));
        }
    }

    static class LongResult extends LongListResult {
        LongResult(long value) {
            super(Collections.singletonList(value));
        }
    }

    static class LongListResult extends MetricResult {
        LongListResult(@NonNull Collection<Long> values) {
            super(new ArrayList<Object>(values));
        }
    }

    static class BooleanResult extends BooleanListResult {
        BooleanResult(@NonNull Boolean value) {
            super(Collections.singletonList(value));
        }
    }

    static class BooleanListResult extends MetricResult {
        BooleanListResult(@NonNull Collection<Boolean> values) {
            super(new ArrayList<Object>(values));
        }
    }

    static class StringResult extends StringListResult {
        StringResult(@NonNull String value) {
            super(Collections.singletonList(value));
        }
    }

    static class StringListResult extends MetricResult {
        StringListResult(@NonNull Collection<String> values) {
            super(new ArrayList<Object>(values));
        }
    }

    static class EmptyResult extends MetricResult {
        EmptyResult() {
            super(Collections.emptyList());
        }
    }

    /**
     * The only subclass that sets noPermissions; PeriodicMetricsJob uses it to switch the metric
     * to NO_PERMISSIONS.
     */
    static class NoPermissionsResult extends MetricResult {
        NoPermissionsResult() {
            super(true);
        }
    }
}
