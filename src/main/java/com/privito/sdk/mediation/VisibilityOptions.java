/*
 * Carries the minimum percentage of a view's area that must be on screen; checkers in this package
 * read the field directly.
 */
package com.privito.sdk.mediation;

public class VisibilityOptions {
    final int minViewablePercent;

    public VisibilityOptions(int minViewablePercent) {
        this.minViewablePercent = minViewablePercent;
    }
}
