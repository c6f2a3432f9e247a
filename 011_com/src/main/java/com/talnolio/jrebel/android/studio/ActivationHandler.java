package com.talnolio.jrebel.android.studio;

/**
 * Specifies a method to submit activations.
 */
public interface ActivationHandler extends ActivationListener {

    /**
     * Submit an activation and report status.
     * @param data user-provided data
     * @param callback callback for reporting activation status
     */
    void submitActivation(ActivationData data, ErrorCallback callback);
}
