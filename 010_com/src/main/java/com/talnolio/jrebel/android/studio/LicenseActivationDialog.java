/*
 * Activation dialog with metrics and the footer on, whose main panel combines a status panel and
 * an offline panel. It keeps the status panel so showError can display an exception there. It
 * keeps the main panel so openActivationTab can select tab index 1.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.zt.jrebel.android.license.ui.ActivationException;

import java.awt.Dimension;

public class LicenseActivationDialog extends ActivationDialog implements ActivationView {

  private final Branding theme = Resources.INSTANCE;

  private MainPanel mainPanel2;
  private StatusPanel statusPanel;

  public LicenseActivationDialog(Project project) {
    super(project, true, true);
    init();
  }

  @Override
  ActivationPanelModel<LicenseState> createMainPanel() {
    // Called from the base init inside this constructor, after this class's field initializers
    // have run, so theme is already set.
    statusPanel = new StatusPanel(theme, this);
    OfflinePanel offlinePanel = new OfflinePanel(theme, this);
    mainPanel2 = new MainPanel(theme, statusPanel, offlinePanel);
    return mainPanel2;
  }

  public void showError(ActivationException exception) {
    statusPanel.showError(exception);
  }


  @Override
  protected Dimension getDialogSize() {
    return new Dimension(615, 570);
  }

  @Override
  public void openActivationTab() {
    mainPanel2.selectTab(1);
  }
}
