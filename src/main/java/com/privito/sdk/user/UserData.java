/*
 * Holds optional facts about a user: gender, birthday and a set of interest strings. Birthdays are
 * copied on the way in and out, and interests are exposed only as a read-only view. setBirthday
 * rejects dates that are not at least a day in the past, logs them and leaves the birthday unset.
 * The has* methods and isEmpty report which fields are present, and the copy constructor uses them
 * to copy only the fields that are set.
 */
package com.privito.sdk.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class UserData implements UserDataInterface {

    /**
     * Never null; setInterests clears and refills this same set instead of replacing it, so views
     * returned earlier by getInterests see later changes.
     */
    @NonNull
    private Set<String> interests = new HashSet<>();
    @Nullable
    private Gender gender;
    @Nullable
    private Date birthday;

    public UserData() {
    }

    /**
     * Goes through the setters, so the Date is copied and the interests land in this object's own
     * set instead of being shared with the source.
     */
    public UserData(@NonNull UserData userData) {
        if (userData.hasBirthday()) {
            setBirthday(userData.getBirthday());
        }
        if (userData.hasGender()) {
            setGender(userData.getGender());
        }
        if (userData.hasInterests()) {
            setInterests(userData.getInterests());
        }
    }

    private static boolean isValidBirthday(@Nullable Date birthday) {
        // With now at T ms, a date passes only if its time is below T - 86400000, so null, any
        // future date and a date exactly 24 hours ago are all rejected.
        return birthday != null && (birthday.getTime() < new Date().getTime() - 24 * 60 * 60 * 1000L);
    }

    @Nullable
    @Override
    public Gender getGender() {
        return gender;
    }

    @Override
    public void setGender(@Nullable Gender gender) {
        this.gender = gender;
    }

    @Nullable
    @Override
    public Date getBirthday() {
        return birthday != null ? new Date(birthday.getTime()) : null;
    }

    @Override
    public void setBirthday(@Nullable Date date) {
        // Cleared first so that an invalid or null date removes any earlier birthday instead of
        // keeping it.
        birthday = null;
        if (isValidBirthday(date)) {
            birthday = new Date(date.getTime());
        } else {
            Logger.debug(String.format("Entered the wrong birthday=[%s]. The birthday should be before now.", date));
        }
    }

    @NonNull
    @Override
    public Set<String> getInterests() {
        // A live read-only view of the set, not a snapshot.
        return Collections.unmodifiableSet(interests);
    }

    @Override
    public void setInterests(@Nullable Collection<String> interests) {
        // Clearing first makes this a full replacement; null or empty input leaves no interests,
        // and duplicates collapse in the HashSet.
        this.interests.clear();
        if (interests != null) {
            this.interests.addAll(interests);
        }
    }

    @Override
    public boolean hasBirthday() {
        return birthday != null;
    }

    @Override
    public boolean hasGender() {
        return gender != null;
    }

    @Override
    public boolean hasInterests() {
        return !interests.isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return birthday == null && gender == null && interests.isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UserData{");
        sb.append(", birthday=").append(birthday);
        sb.append(", gender=").append(gender);
        sb.append(", interests=").append(interests);
        sb.append('}');
        return sb.toString();
    }
}
