package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * A trial info of fixed values.
 */
public class SimpleTrialInfo implements TrialInfo {

  private final boolean trialRegistrationAPIAvailable;
  private final boolean trialFootPrint;
  private final boolean trialExpired;

  public SimpleTrialInfo(boolean trialRegistrationAPIAvailable, boolean trialFootPrint, boolean trialExpired) {
    this.trialRegistrationAPIAvailable = trialRegistrationAPIAvailable;
    this.trialFootPrint = trialFootPrint;
    this.trialExpired = trialExpired;
  }

  @Override
  public boolean isTrialRegistrationAPIAvailable() {
    return trialRegistrationAPIAvailable;
  }

  @Override
  public boolean hasTrialFootPrint() {
    return trialFootPrint;
  }

  @Override
  public boolean isTrialExpired() {
    return trialExpired;
  }
}
