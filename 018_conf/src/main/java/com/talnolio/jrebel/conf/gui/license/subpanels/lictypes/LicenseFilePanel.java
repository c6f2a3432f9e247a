/*
 * Card for licensing from a file: an HTML note on where to place the file, above a file input
 * panel that gets the shared wizard state and master panel. The input panel is not kept in a
 * field, so resetPanelState has nothing to reach and leaves the card as it was.
 */
package com.talnolio.jrebel.conf.gui.license.subpanels.lictypes;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.license.LicensingPanel;
import com.talnolio.jrebel.conf.gui.license.components.LicenseFileInputPanel;
import com.talnolio.jrebel.conf.util.RebelUtil;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

public class LicenseFilePanel extends JPanel implements LicensingPanel {
  private static final long serialVersionUID = 1L;

  private WizardState wizardState;
  private LicensingMasterPanel licensingMasterPanel;

  //
  // Constructors:
  //

  public LicenseFilePanel(WizardState wstate, LicensingMasterPanel masterPanel) {
    this.wizardState = wstate;
    this.licensingMasterPanel = masterPanel;

    initGUI();
  }

  //
  // Public methods:
  //

  public void initGUI() {
    // One growing column plus a narrow gap. The note sits in row 2 and the input panel in row 4,
    // each spanning both columns.
    FormLayout thisLayout = new FormLayout("fill:pref:grow, 1dlu,", "2dlu, pref, 5dlu, pref, 5dlu");
    setLayout(thisLayout);

    JEditorPane licenseInfo = new JEditorPane();
    licenseInfo.setContentType("text/html; charset=UTF-8");
    licenseInfo.setEditable(false);
    // The home-directory location in this note comes from RebelUtil, so the text follows whatever
    // that helper describes.
    licenseInfo.setText("<html>Browse to your license file once you have received it or copy it to "
      + RebelUtil.getUserHomeJRebelPathDescription() + "</html>");
    add(licenseInfo, new CellConstraints("1, 2, 2, 1, default, default"));

    // Held only by the layout, not by a field, so no other method of this class can reach it
    // later.
    LicenseFileInputPanel licenseFilePanel = new LicenseFileInputPanel(this.licensingMasterPanel, this.wizardState);
    add(licenseFilePanel, new CellConstraints("1, 4, 2, 1, default, default"));
  }

  //
  // Interface implementations:
  //

  @Override
  public void resetPanelState() {

  }
}
