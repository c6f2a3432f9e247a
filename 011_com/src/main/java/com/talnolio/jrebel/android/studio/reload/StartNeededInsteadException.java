/*
 * Checked exception telling the apply-changes flow to start instead of reloading.
 */
package com.talnolio.jrebel.android.studio.reload;

class StartNeededInsteadException extends Exception {

  StartNeededInsteadException(String message) {
    super(message);
  }
}
