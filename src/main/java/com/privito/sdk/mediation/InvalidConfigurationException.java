package com.privito.sdk.mediation;

/**
 * An adapter or service cannot be set up as configured.
 */
public class InvalidConfigurationException extends Exception {
    /**
     * Checked, so every factory build method declares it to its callers.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
