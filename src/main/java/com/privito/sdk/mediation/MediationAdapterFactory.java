/*
 * Declares the contract for building a network's adapter from a client, server or show ad command.
 * Each build method returns an adapter of type T. It throws InvalidConfigurationException when the
 * command cannot configure one.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;

import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;

/**
 * Builds the adapter for each kind of mediation command; MediationCommand.createAdapter picks the
 * method.
 */
public abstract class MediationAdapterFactory<T extends MediationAdapter> {
    @NonNull
    public abstract T build(@NonNull ClientAdCommand command) throws InvalidConfigurationException;

    @NonNull
    public abstract T build(@NonNull ServerAdCommand command) throws InvalidConfigurationException;

    @NonNull
    public abstract T build(@NonNull ShowAdCommand command) throws InvalidConfigurationException;
}
