package com.yy.base.utils;

public class ThrowUtils {

    /** Rethrows e unchecked: a RuntimeException as it is, anything else wrapped. */
    public static void throwException(Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        // A checked exception is kept as the cause, so its stack trace survives.
        throw new RuntimeException(e);
    }
}
