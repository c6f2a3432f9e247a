/*
 * Shows HTML instructions for getting a free non-commercial license, above a license key input
 * panel that shares the wizard state and handles key entry itself. Resetting this panel only
 * forwards the reset to that input panel.
 */
package com.talnolio.jrebel.conf.gui.license.subpanels.lictypes;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.license.LicensingPanel;
import com.talnolio.jrebel.conf.gui.license.components.LicenseKeyInputPanel;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class SocialUserPanel extends JPanel implements LicensingPanel {

  private static final long serialVersionUID = 1L;

  private final NavigationContext navigationContext;

  private final WizardState wizardState;

  private LicensingMasterPanel licensingMasterPanel;

  private LicenseKeyInputPanel licenseKeyInputPanel;

  public SocialUserPanel(WizardState wstate, LicensingMasterPanel masterPanel, NavigationContext navigationContext) {
    super();
    this.navigationContext = navigationContext;
    this.wizardState = wstate;
    this.licensingMasterPanel = masterPanel;
    initGUI();
  }

  private void initGUI() {
    // A growing column plus a 5dlu right margin; both children span the two columns, in rows 2 and
    // 4.
    FormLayout thisLayout = new FormLayout("fill:pref:grow, 5dlu", "2dlu, pref, 5dlu, pref, 5dlu");
    this.setLayout(thisLayout);

    JEditorPane licenseInstructions = getLicenseInstructions();
    this.add(licenseInstructions, new CellConstraints("1, 2, 2, 1, default, default"));

    // The input panel gets the same wizard state as this panel.
    licenseKeyInputPanel = new LicenseKeyInputPanel(wizardState);
    this.add(licenseKeyInputPanel, new CellConstraints("1, 4, 2, 1, default, default"));
  }

  private JEditorPane getLicenseInstructions() {
    JEditorPane licenseInfo = new JEditorPane();
    licenseInfo.setContentType("text/html; charset=UTF-8");
    licenseInfo.setEditable(false);
    licenseInfo.addMouseListener(new PopupListener());
    // Link clicks go to the shared hyperlink handler, and the mouse listener gives the pane its
    // popup menu.
    licenseInfo.addHyperlinkListener(new HyperlinkListener() {

      public void hyperlinkUpdate(HyperlinkEvent e) {
        HyperlinkHandler.getInstance().hyperlinkUpdate(e);
      }
    });

    licenseInfo
        .setText("<html>Go to <a href=\"https://social.jrebel.com/\">social.jrebel.com</a> and register with your Facebook or Twitter account to get a free license for non-commercial use. After clicking the link you will be taken to the License page, where you can paste your license code from social.jrebel.com</html>");
    return licenseInfo;
  }

  public void resetPanelState() {
    // If the input panel has not been assigned yet, the reset does nothing.
    if (licenseKeyInputPanel != null) {
      licenseKeyInputPanel.resetPanelState();
    }
  }

}
