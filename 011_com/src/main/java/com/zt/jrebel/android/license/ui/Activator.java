/*
 * Generic contract for one way of activating. It reports its ActivationMethod and activates from
 * an object of type T for a given DialogKind, throwing ActivationException on failure.
 */
package com.zt.jrebel.android.license.ui;

import com.talnolio.jrebel.android.studio.DialogKind;

public interface Activator<T> {
    ActivationMethod getType();
    void activate(T activationObject, DialogKind dialogKind) throws ActivationException;

    enum ActivationMethod {
        FILE,
        SIGNUP,
        LICENSESERVER,
        LICENSESERVER_GO_ONLINE,
        LICENSESERVER_GO_OFFLINE
    }
}
