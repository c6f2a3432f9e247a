/*
 * Callbacks a panel invokes for each activation choice the user makes.
 */
package com.talnolio.jrebel.android.studio;

public interface ActivationActions {
  void onContinueFree();
  void onHaveLicense();
  void openUrl(String url);
  boolean isPurchasable();
  void onRetry();
}
