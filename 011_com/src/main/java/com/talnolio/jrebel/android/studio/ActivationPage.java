package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.Activator;

import javax.swing.JComponent;

/**
 * A page of a licence dialog: shows the activation state it is given and is disabled while an activation runs.
 * The pages name the update update, setStatus or applyState; each page implements one of them.
 */
public interface ActivationPage<T> {

    void setBusy(boolean busy, Activator.ActivationMethod method);

    JComponent getComponent();

    default void update(T state) {
        setStatus(state);
    }

    default void setStatus(T state) {
        applyState(state);
    }

    default void applyState(T state) {
        update(state);
    }
}
