/*
 * Fluent builder that collects a size, RelativeLayout rules and margins, then produces a
 * RelativeLayout.LayoutParams in a single build call. Width and height are required. Everything
 * else is applied only if it was set, so unset margins keep the LayoutParams defaults.
 */
package com.privito.sdk.vast.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class LayoutParamsBuilder {
    @Nullable
    private Integer width;
    @Nullable
    private Integer height;
    @Nullable
    private Map<Integer, Integer> ruleValues;
    @Nullable
    private Set<Integer> rules;
    @Nullable
    private Integer leftMargin;
    @Nullable
    private Integer rightMargin;
    @Nullable
    private Integer topMargin;
    @Nullable
    private Integer bottomMargin;

    @NonNull
    public RelativeLayout.LayoutParams build() {
        // Width and height have no defaults. For example, calling setHeight without setWidth makes
        // build throw IllegalArgumentException("width").
        if (width == null) {
            throw new IllegalArgumentException("width");
        }
        if (height == null) {
            throw new IllegalArgumentException("height");
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // Rules without a value are applied first. If the same verb is also in ruleValues, the
        // later addRule call with an explicit value wins.
        if (rules != null && !rules.isEmpty()) {
            for (Integer rule : rules) {
                layoutParams.addRule(rule);
            }
        }
        if (ruleValues != null && !ruleValues.isEmpty()) {
            for (Integer rule : ruleValues.keySet()) {
                layoutParams.addRule(rule, ruleValues.get(rule));
            }
        }
        if (leftMargin != null) {
            layoutParams.leftMargin = leftMargin;
        }
        if (rightMargin != null) {
            layoutParams.rightMargin = rightMargin;
        }
        if (topMargin != null) {
            layoutParams.topMargin = topMargin;
        }
        if (bottomMargin != null) {
            layoutParams.bottomMargin = bottomMargin;
        }
        return layoutParams;
    }

    @NonNull
    public LayoutParamsBuilder setWidth(@Nullable Integer width) {
        this.width = width;
        return this;
    }

    @NonNull
    LayoutParamsBuilder addRule(@Nullable Integer rule, int value) {
        if (ruleValues == null) {
            ruleValues = new HashMap<>();
        }
        ruleValues.put(rule, value);
        return this;
    }

    @NonNull
    public LayoutParamsBuilder setHeight(@Nullable Integer height) {
        this.height = height;
        return this;
    }

    @NonNull
    LayoutParamsBuilder addRule(@Nullable Integer rule) {
        if (rules == null) {
            rules = new HashSet<>();
        }
        rules.add(rule);
        return this;
    }
}
