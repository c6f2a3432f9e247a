/*
 * Fixed switches for internal runtime behaviour: null accessors are permitted, while unverifiable
 * code and the magic accessor are not.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.config;

public class RebelInternalConfiguration {
    public static boolean isNullAccessorAllowed() {
        return true;
    }

    public static boolean isUnverifiableCodeAllowed() {
        return false;
    }

    public static boolean magicAccessor() {
        return false;
    }
}
