package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * What the activation dialog knows of the individual trial when it opens: whether trials can be registered online, and
 * whether this machine has had a trial that ended.
 */
public interface TrialInfo {

  boolean isTrialRegistrationAPIAvailable();

  boolean hasTrialFootPrint();

  boolean isTrialExpired();
}
