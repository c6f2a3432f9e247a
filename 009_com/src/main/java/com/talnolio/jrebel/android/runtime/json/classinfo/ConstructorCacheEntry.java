/*
 * Records one constructor, keyed by its descriptor and the proxy class name. It also keeps whether
 * the constructor is original, an int tracked for the super or this call, and an access value. The
 * descriptor, proxy name and original flag are fixed at construction, while the call value and
 * access can change later.
 */
package com.talnolio.jrebel.android.runtime.json.classinfo;

import java.io.Serializable;

public final class ConstructorCacheEntry implements Serializable {

    private final String cd; //descriptor of the original constructor
    private final String pcn;

    private final boolean org;
    private int csc;
    private int acc;

    public ConstructorCacheEntry(String conDesc, String proxyClassName) {
        // Shorthand for an original constructor, with the call value starting at -1 and access at
        // 1.
        this(conDesc, proxyClassName, true, -1, 1);
    }

    public ConstructorCacheEntry(String conDesc, String proxyClassName, boolean isOriginal, int currentSuperOrThisCall, int access) {
        this.cd = conDesc;
        this.org = isOriginal;
        this.pcn = proxyClassName;
        this.csc = currentSuperOrThisCall;
        this.acc = access;
    }

    public final String getConDesc() {
        return cd;
    }

    public final String getProxyClassName() {
        return pcn;
    }

    public final boolean isOriginal() {
        return org;
    }

    public final int getCurrentSuperOrThisCall() {
        return csc;
    }

    /**
     * sets the value for super or this call in a subclass constructor,
     * returns false if the value was already the same
     */
    public final boolean setCurrentSuperOrThisCall(int superOrThisCall) {
        // Example: with csc at -1, setting 3 stores it and returns true, and setting 3 again
        // returns false with nothing changed.
        if (csc == superOrThisCall) {
            return false;
        }

        csc = superOrThisCall;
        return true;
    }

    public final void setAccess(int access) {
        this.acc = access;
    }

    public final int getAccess() {
        return acc;
    }
}
