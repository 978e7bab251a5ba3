/*
 * Holds the identifier used to tag requests: its value, what kind of identifier it is, and the
 * app's package name. save writes the three fields under keys built from a prefix, and
 * VisitorIdBuilder's preferences constructor reads the same keys back, so the two must change
 * together. build returns null unless all three fields are set, which makes a partly stored id
 * read as no id.
 */
package com.privito.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

class VisitorId {
    @NonNull
    final String value;
    @NonNull
    final VisitorIdType type;
    @NonNull
    final String packageName;

    @VisibleForTesting
    VisitorId(@NonNull String value,
              @NonNull VisitorIdType type,
              @NonNull String packageName) {
        this.value = value;
        this.type = type;
        this.packageName = packageName;
    }

    void save(@NonNull SharedPreferences.Editor prefs, @NonNull String prefix) {
        prefs.putString(prefix + ".value", value);
        prefs.putString(prefix + ".type", type.name());
        prefs.putString(prefix + ".packageName", packageName);
    }

    @Override
    public String toString() {
        return "VisitorId{"
                + "value=" + value
                + ", type='" + type + '\''
                + ", packageName='" + packageName + '\''
                + '}';
    }

    @SuppressWarnings("WeakerAccess")
    enum VisitorIdType {
        GAID, ANDROID_ID, INTERNAL_ID;

        /**
         * Matches names case-insensitively. A null or unknown name returns null, which then makes
         * the whole id unreadable.
         */
        @Nullable
        static VisitorIdType fromName(@Nullable String value) {
            for (VisitorIdType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    static class VisitorIdBuilder {
        @Nullable
        private String value;
        @Nullable
        private VisitorIdType type;
        @Nullable
        private String packageName;

        VisitorIdBuilder() {
        }

        /**
         * Example: prefix "visitorId" reads visitorId.value, visitorId.type and
         * visitorId.packageName.
         */
        VisitorIdBuilder(@NonNull SharedPreferences prefs, @NonNull String prefix) {
            this.value = prefs.getString(prefix + ".value", null);
            this.type = VisitorIdType.fromName(prefs.getString(prefix + ".type", null));
            this.packageName = prefs.getString(prefix + ".packageName", null);
        }

        @NonNull
        VisitorIdBuilder setValue(@Nullable String value) {
            this.value = value;
            return this;
        }

        @NonNull
        VisitorIdBuilder setType(@Nullable VisitorIdType type) {
            this.type = type;
            return this;
        }

        @NonNull
        VisitorIdBuilder setPackageName(@Nullable String packageName) {
            this.packageName = packageName;
            return this;
        }

        /**
         * Returns null if any field is missing, rather than building a partial id.
         */
        @Nullable
        public VisitorId build() {
            return value == null || type == null || packageName == null
                    ? null
                    : new VisitorId(value,
                            type,
                            packageName);
        }
    }
}
