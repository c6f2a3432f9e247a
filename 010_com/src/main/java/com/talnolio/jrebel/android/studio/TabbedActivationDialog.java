/*
 * Activation dialog with metrics off and the footer shown, whose main panel is a tab set built
 * from signup, offline and online panels. openActivationTab selects index 1 and selectSecondTab
 * selects index 2.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;

import java.awt.Dimension;

public class TabbedActivationDialog extends ActivationDialog {

  private TabbedPanels tabs;

  public TabbedActivationDialog(Project project) {
    super(project, false, true);
    init();
  }

  @Override
  ActivationPanelModel<LicenseState> createMainPanel() {
    Resources theme = Resources.INSTANCE;
    SignupPanel signupPanel = new SignupPanel(theme, this, ResourceLoader.load());
    OfflinePanel offlinePanel = new OfflinePanel(theme, this);
    OnlinePanel onlinePanel = new OnlinePanel(theme, this, Strings.get("JRebelAndroidApplyChanges"));
    tabs = new TabbedPanels(theme, signupPanel, offlinePanel, onlinePanel);
    return tabs;
  }

  @Override
  protected Dimension getDialogSize() {
    return new Dimension(615, 570);
  }

  @Override
  public void openActivationTab() {
    tabs.selectTab(1);
  }

  public void selectSecondTab() {
    tabs.selectTab(2);
  }
}
