package com.talnolio.jrebel.conf.gui.license;

/**
 * A license settings panel.
 */
public interface LicensingPanel {

  /**
   * Resets the panel to its initial state.
   */
  void resetPanelState();
}
