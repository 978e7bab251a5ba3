/*
 * Contract for user profile data. It offers getters and setters for gender, birthday and
 * interests, a presence check for each field, and isEmpty for when none is set.
 */
package com.privito.sdk.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public interface UserDataInterface {

    @Nullable
    Gender getGender();

    void setGender(Gender gender);

    @Nullable
    Date getBirthday();

    void setBirthday(Date date);

    @NonNull
    Set<String> getInterests();

    void setInterests(Collection<String> interests);

    boolean hasBirthday();

    boolean hasGender();

    boolean hasInterests();

    boolean isEmpty();
}
