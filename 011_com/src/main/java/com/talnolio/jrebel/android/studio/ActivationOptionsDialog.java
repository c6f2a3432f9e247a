/*
 * Shows a caller-supplied component in an IDE-wide modal dialog without buttons and records which
 * activation choice the user picked. showContent must run before the dialog is shown, because it
 * builds the panel that createCenterPanel hands to init(). The choice callbacks store an
 * ActivationChoice and close with the OK code, so callers tell choices apart through getResult,
 * not through the exit code.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.jrebel.android.studio.args.StudioArgumentsFactory;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ActivationOptionsDialog extends DialogWrapper implements ActivationActions {

  private JComponent panel;
  /**
   * Stays null when the window is closed without any choice being made.
   */
  private ActivationChoice result = null;

  public ActivationOptionsDialog(Project project) {
    super(project, true, IdeModalityType.IDE);
  }

  public void showContent(JComponent component, Dimension dimension) {
    panel = new JPanel();
    panel.setMinimumSize(dimension);
    panel.add(component);
    panel.setLayout(new GridLayout());
    init();
    refreshSize();
  }

  @Override
  protected JComponent createCenterPanel() {
    return panel;
  }

  @Override
  protected Action[] createActions() {
    // No buttons, so the dialog closes only through the choice callbacks or through the window
    // itself.
    return new Action[0];
  }

  @Override
  public void onContinueFree() {
    result = ActivationChoice.FREE;
    closeDialog();
  }

  @Override
  public boolean isPurchasable() {
    return !StudioArgumentsFactory.fromSystemProperties().callItADay();
  }

  @Override
  public void onRetry() {
    result = ActivationChoice.RETRY;
    closeDialog();
  }

  @Override
  public void onHaveLicense() {
    result = ActivationChoice.ACTIVATE_LICENSE;
    closeDialog();
  }

  @Override
  public void openUrl(String url) {
    // Records BROWSE but leaves the dialog open, so the user can still pick another choice.
    result = ActivationChoice.BROWSE;
    BrowserUtil.browse(url);
  }

  public ActivationChoice getResult() {
    return result;
  }

  public void refreshSize() {
    // Packs only when visible; the call made inside showContent, before display, does nothing.
    if (isVisible()) {
      pack();
    }
  }

  public void closeDialog() {
    close(OK_EXIT_CODE);
  }

  public enum ActivationChoice {
    FREE,
    ACTIVATE_LICENSE,
    BROWSE,
    RETRY;
  }
}
