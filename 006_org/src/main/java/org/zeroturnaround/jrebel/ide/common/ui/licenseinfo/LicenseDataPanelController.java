/*
 * Callback through which the license panel asks its host to open activation.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

public interface LicenseDataPanelController {

  /** Opens activation dialog. */
  void doOpenActivationDialog(int selectedPanel);
}
