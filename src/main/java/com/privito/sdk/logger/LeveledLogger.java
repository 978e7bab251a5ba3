/*
 * Base for loggers that share a mutable minimum LogLevel, ERROR unless set; subclasses compare
 * each message's level ordinal against it.
 */
package com.privito.sdk.logger;

import android.support.annotation.NonNull;

abstract class LeveledLogger {
    @NonNull
    LogLevel level = LogLevel.ERROR;

    LeveledLogger() {

    }


    LeveledLogger(@NonNull LogLevel level) {
        this.level = level;
    }

    @NonNull
    LogLevel getLevel() {
        return level;
    }

    void setLevel(@NonNull LogLevel level) {
        this.level = level;
    }
}
