/*
 * Process-wide holder of one UserData, created eagerly with the class and reached through
 * getInstance. Each setUser* method forwards to the matching UserData setter and then logs the
 * whole object at debug level. getUserData hands out the live instance, so changes made directly
 * through it skip that logging.
 */
package com.privito.sdk.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Date;

public class UserDataStorage {

    @NonNull
    private static final UserDataStorage INSTANCE = new UserDataStorage();

    @NonNull
    private final UserData userData = new UserData();

    @NonNull
    public static UserDataStorage getInstance() {
        return INSTANCE;
    }

    private UserDataStorage() {
    }

    @NonNull
    public UserData getUserData() {
        // Returns the shared object itself, not a copy, so callers can change the stored data.
        return userData;
    }

    public void setUserBirthday(@Nullable Date date) {
        userData.setBirthday(date);
        logUserDataUpdate();
    }

    public void setUserGender(@Nullable Gender gender) {
        userData.setGender(gender);
        logUserDataUpdate();
    }

    public void setUserInterests(@Nullable Collection<String> interests) {
        userData.setInterests(interests);
        logUserDataUpdate();
    }

    private void logUserDataUpdate() {
        Logger.debug("User data updated. " + userData);
    }
}
