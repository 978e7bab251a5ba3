/*
 * Holds a target object and a method name so that a public no-argument method can be looked up and
 * called later by reflection, when execute runs. Nothing is resolved until execute.
 */
package com.privito.sdk.utils;

import android.support.annotation.NonNull;

/**
 * Calls a public method without arguments by name.
 */
public final class ReflectionMethodBuilderFactory {

    private ReflectionMethodBuilderFactory() {
    }

    @NonNull
    public static ReflectionMethod create(@NonNull Object target, @NonNull String methodName) {
        return new ReflectionMethod(target, methodName);
    }

    public static final class ReflectionMethod {
        @NonNull
        private final Object target;
        @NonNull
        private final String methodName;

        ReflectionMethod(@NonNull Object target, @NonNull String methodName) {
            this.target = target;
            this.methodName = methodName;
        }

        public Object execute() throws Exception {
            // getMethod finds only public methods, including inherited ones. A missing method
            // throws NoSuchMethodException, and an exception thrown inside the method arrives
            // wrapped in InvocationTargetException.
            return target.getClass().getMethod(methodName).invoke(target);
        }
    }
}
