package com.talnolio.jrebel.android.studio;

/**
 * The last lease the license server gave (null before the first).
 */
public class ActivationStorage {

  private volatile Activation activation;

  public Activation getActivation() {
    return activation;
  }

  public void setActivation(Activation activation) {
    this.activation = activation;
  }
}
