/*
 * Card for trial licensing. An instruction pane sends the user to a registration page, and a key
 * input panel below takes the result. The page address carries a source parameter naming the
 * wizard and, when known, the IDE it was launched from. Link clicks go through the shared
 * hyperlink handler, and resetting the card resets only the input panel.
 */
package com.talnolio.jrebel.conf.gui.license.subpanels.lictypes;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.WizardLaunchContext;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.license.LicensingPanel;
import com.talnolio.jrebel.conf.gui.license.components.LicenseKeyInputPanel;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class EvaluationPanel extends JPanel implements LicensingPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Base registration address; getEvalUrl appends the source query parameter to it.
   */
  private static final String EVAL_REG_URL = "http://www.vendor.example/jrebel/offline-registration/";

  private final NavigationContext navigationContext;
  private final WizardLaunchContext launch;
  private final WizardState wizardState;
  private JLabel errorLabel;
  private ImageIcon errorIcon;
  private LicensingMasterPanel licensingMasterPanel;

  private LicenseKeyInputPanel licenseKeyInputPanel;

  //
  // Constructors:
  //

  public EvaluationPanel(WizardState wstate, LicensingMasterPanel masterPanel, NavigationContext navigationContext,
      WizardLaunchContext launch) {
    this.wizardState = wstate;
    this.navigationContext = navigationContext;
    this.launch = launch;
    this.licensingMasterPanel = masterPanel;
    initGUI();
  }

  //
  // Private methods:
  //

  private void initGUI() {
    // Five columns with 5dlu gaps. The instructions sit in row 2 and the key input panel in row 4,
    // and both span all five columns.
    FormLayout thisLayout = new FormLayout("pref, 5dlu, fill:pref:grow, 5dlu, pref",
        "2dlu, pref, 5dlu, pref, 5dlu");
    setLayout(thisLayout);

    // A missing resource leaves errorIcon null, and any loading failure is swallowed so the panel
    // is still built.
    try {
      URL errorIconUrl = getClass().getResource("/com/talnolio/jrebel/conf/gui/errorstate.gif");
      if (errorIconUrl != null) {
        errorIcon = new ImageIcon(errorIconUrl, "Error");
      }
    } catch (Exception ignore) {
    }

    JEditorPane instructionsPanel = getLicenseInfo();
    add(instructionsPanel, new CellConstraints("1, 2, 5, 1, default, default"));

    this.licenseKeyInputPanel = new LicenseKeyInputPanel(wizardState);
    add(this.licenseKeyInputPanel, new CellConstraints("1, 4, 5, 1, default, default"));
  }

  /**
   * Builds a read-only HTML pane whose link and popup handling are wired before its text is set.
   */
  private JEditorPane getLicenseInfo() {
    JEditorPane licenseInfo = new JEditorPane();
    licenseInfo.setContentType("text/html; charset=UTF-8");
    licenseInfo.setEditable(false);
    // A non-editable JEditorPane only fires events and does not follow links itself, so clicks are
    // handed to the shared HyperlinkHandler.
    licenseInfo.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        HyperlinkHandler.getInstance().hyperlinkUpdate(e);
      }
    });
    licenseInfo.addMouseListener(new PopupListener());

    // The address appears twice, once as a link and once as plain text, so the user can still
    // reach it by hand if opening the link fails.
    licenseInfo.setText("<html>Go to <a href=\"" + getEvalUrl() + "\">"
        + " JRebel website" + "</a> " +
        "and register to acquire the trial license. After filling the form on our web site, you will be "
        + "sent a jrebel.lic evaluation license file. Browse to this file using the form below. " +
         "<br /><br />Should the link above fail to open, " +
        "navigate manually to: <br/>" + getEvalUrl() + "</html>");
    return licenseInfo;
  }

  private String getEvalUrl() {
    return EVAL_REG_URL + "?source=" + getRegistrationSource();
  }

  /**
   * With IDE name X the source is "ConfigurationWizard-X"; without a name it is just
   * "ConfigurationWizard".
   */
  private String getRegistrationSource() {
    if (launch.getIdeName() != null) {
      return "ConfigurationWizard-" + launch.getIdeName();
    } else {
      return "ConfigurationWizard";
    }
  }

  //
  // Interface implementations:
  //

  @Override
  public void resetPanelState() {
    // The key input panel is the only part of this card that holds user input, so resetting the
    // card resets just that panel.
    if (this.licenseKeyInputPanel != null) {
      this.licenseKeyInputPanel.resetPanelState();
    }
  }
}
