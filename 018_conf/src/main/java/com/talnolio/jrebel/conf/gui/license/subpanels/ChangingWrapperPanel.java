/*
 * Stacks one input panel per activation type in a CardLayout and shows the one that matches the
 * user's choice. The constructor builds all five panels once, and they share the wizard state and
 * master panel, so switching cards keeps their contents. setActivePanel maps the type to a card
 * id, shows that card, then resets the chosen panel. The id constants tie together the add calls
 * and both lookup methods, so a new panel needs an entry in all three places.
 */
package com.talnolio.jrebel.conf.gui.license.subpanels;

import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.WizardLaunchContext;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.license.LicensingPanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.EvaluationPanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.LicenseFilePanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.LicenseServerPanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.MyJRebelPanel;
import com.talnolio.jrebel.conf.gui.license.subpanels.lictypes.SocialUserPanel;
import com.talnolio.jrebel.conf.model.ActivationType;

import java.awt.CardLayout;

import javax.swing.JPanel;

public class ChangingWrapperPanel extends JPanel {
  private CardLayout cardLayout;

  private final NavigationContext navigationContext;
  private final WizardState wizardState;
  private final WizardLaunchContext launch;

  //
  // Panel Ids
  //
  public static final String LICENSE_FILE_PANEL = "licenseFilePanel";
  public static final String NEW_USER_PANEL = "newUserPanel";
  public static final String SOCIAL_USER_PANEL = "socialPanel";
  public static final String MYJREBEL_USER_PANEL = "myjrebelPanel";
  public static final String LICENSE_SERVER_USER_PANEL = "licenseServerPanel";

  /**
   * The panel last shown by setActivePanel; it is null until the first call.
   */
  private LicensingPanel currentPanel;
  private LicenseFilePanel licenseFilePanel;
  private EvaluationPanel newUserPanel;
  private SocialUserPanel socialUserPanel;
  private MyJRebelPanel myjrebelPanel;
  private LicenseServerPanel licenseServerPanel;
  private LicensingMasterPanel licensingMasterPanel;
  private WizardConfig wizardConfig;

  //
  // Constructors:
  //

  public ChangingWrapperPanel(NavigationContext navigationContext, WizardState wizardState,
      WizardLaunchContext launch, WizardConfig wconfig, LicensingMasterPanel masterPanel) {
    this.navigationContext = navigationContext;
    this.wizardState = wizardState;
    this.wizardConfig = wconfig;
    this.launch = launch;
    this.licensingMasterPanel = masterPanel;

    // Kept in a field because switching cards calls show on this layout with this panel as the
    // parent.
    cardLayout = new CardLayout();
    setLayout(cardLayout);

    //
    // Construct all panels
    //
    this.licenseFilePanel = new LicenseFilePanel(wizardState, this.licensingMasterPanel);
    // Each card is registered under its id constant, and getPanelForId must return this same
    // instance for that id.
    add(licenseFilePanel, LICENSE_FILE_PANEL);

    this.newUserPanel = new EvaluationPanel(wizardState, this.licensingMasterPanel, this.navigationContext, launch);
    add(newUserPanel, NEW_USER_PANEL);

    this.socialUserPanel = new SocialUserPanel(wizardState, this.licensingMasterPanel, this.navigationContext);
    add(socialUserPanel, SOCIAL_USER_PANEL);

    this.myjrebelPanel = new MyJRebelPanel(wizardState, this.licensingMasterPanel, this.navigationContext, wizardConfig);
    add(myjrebelPanel, MYJREBEL_USER_PANEL);

    this.licenseServerPanel = new LicenseServerPanel(wizardState, this.licensingMasterPanel, this.navigationContext);
    add(licenseServerPanel, LICENSE_SERVER_USER_PANEL);
  }

  //
  // Public methods:
  //

  public void setActivePanel(ActivationType activationType) {
    // Resolving the id first means an unknown type throws before the visible card changes. A null
    // type throws a NullPointerException here.
    String panelId = getPanelIdForActivationType(activationType);

    this.cardLayout.show(this, panelId);
    this.currentPanel = getPanelForId(panelId);
    // Reset runs on every switch, including reselecting the current type, so returning to a card
    // clears its input wherever that panel's reset does anything.
    this.currentPanel.resetPanelState();
  }

  //
  // Private methods:
  //

  private LicensingPanel getPanelForId(String panelId) {
    if (panelId.equals(LICENSE_FILE_PANEL)) {
      return this.licenseFilePanel;
    } else if (panelId.equals(NEW_USER_PANEL)) {
      return this.newUserPanel;
    } else if (panelId.equals(SOCIAL_USER_PANEL)) {
      return this.socialUserPanel;
    } else if (panelId.equals(MYJREBEL_USER_PANEL)) {
      return this.myjrebelPanel;
    } else if (panelId.equals(LICENSE_SERVER_USER_PANEL)) {
      return this.licenseServerPanel;
    }

    throw new RuntimeException("No such panel!!");
  }

  /**
   * Maps each of the five selection types to its card id, for example SELECTION_EVALUATION to
   * NEW_USER_PANEL; any other type throws.
   */
  private String getPanelIdForActivationType(final ActivationType activationType) {
    if (activationType.equals(ActivationType.SELECTION_LICENSE_FILE)) {
      return LICENSE_FILE_PANEL;
    } else if (activationType.equals(ActivationType.SELECTION_EVALUATION)) {
      return NEW_USER_PANEL;
    } else if (activationType.equals(ActivationType.SELECTION_SOCIAL)) {
      return SOCIAL_USER_PANEL;
    } else if (activationType.equals(ActivationType.SELECTION_MYJREBEL)) {
      return MYJREBEL_USER_PANEL;
    } else if (activationType.equals(ActivationType.SELECTION_LICENSE_SERVER)) {
      return LICENSE_SERVER_USER_PANEL;
    }

    throw new RuntimeException("No such panel!!");
  }
}
