package com.jaldevio.babycrying;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
