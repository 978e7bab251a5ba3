/*
 * Holds one process-wide minimum visible percentage, 50 by default. Callers read it through the
 * static getter. set replaces the shared instance by writing the private static field through
 * reflection.
 */
package com.privito.sdk.vast.widget.tracking;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.lang.reflect.Field;

@Keep
public class VastVisibilityOptions {
	private static final int DEFAULT_PERCENTAGE_VIEWED = 50;
	private static final int MIN_PERCENTAGE_VIEWED = 0;
	private static final int MAX_PERCENTAGE_VIEWED = 100;

	@NonNull
	private static VastVisibilityOptions vastVisibilityOptions = new VastVisibilityOptions(DEFAULT_PERCENTAGE_VIEWED);

	public final int minVisiblePercent;

	/**
	 * Clamps the value into 0..100; for example 150 becomes 100, -5 becomes 0 and 30 is kept.
	 */
	public VastVisibilityOptions(int minVisiblePercent) {
		if (minVisiblePercent >= MAX_PERCENTAGE_VIEWED) {
			minVisiblePercent = MAX_PERCENTAGE_VIEWED;
		} else if (minVisiblePercent <= MIN_PERCENTAGE_VIEWED) {
			minVisiblePercent = MIN_PERCENTAGE_VIEWED;
		}
		this.minVisiblePercent = minVisiblePercent;
	}

	@NonNull
	public static VastVisibilityOptions getVastVisibilityOptions() {
		return vastVisibilityOptions;
	}

	public static void set(@NonNull VastVisibilityOptions vastVisibilityOptions)
			throws IllegalAccessException, NoSuchFieldException {
		// The name string must match the declared static field, otherwise NoSuchFieldException is
		// thrown.
		Field setInstance = VastVisibilityOptions.class.getDeclaredField("vastVisibilityOptions");
		setInstance.setAccessible(true);
		setInstance.set(null, vastVisibilityOptions);
	}
}
