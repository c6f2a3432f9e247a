package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * What the activation dialog knows about the user's trial.
 */
public interface TrialInfo {

  boolean isTrialRegistrationAPIAvailable();

  boolean hasTrialFootPrint();

  boolean isTrialExpired();
}
