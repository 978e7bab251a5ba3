/*
 * Chooses which icon of a creative is shown by taking the first one in the list, or null when the
 * list is empty.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Picks the first icon.
 */
public class IconPicker implements Icon.Picker {

    public IconPicker() {
    }

    @Nullable
    @Override
    public Icon pick(@NonNull List<Icon> icons) {
        return icons.isEmpty() ? null : icons.get(0);
    }
}
