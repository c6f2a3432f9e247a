/*
 * Callbacks for a finished activation and for an ActivationException failure.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.ActivationException;

public interface ActivationListener {
  void onDone();

  interface ErrorCallback {
    void onError(ActivationException ex);
  }
}
