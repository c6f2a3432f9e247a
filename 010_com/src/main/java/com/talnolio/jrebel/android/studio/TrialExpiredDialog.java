/*
 * Modal IDE dialog without buttons that shows supplied content and records which TrialChoice the
 * user picked, for the caller to read with getChoice after showAndGet returns. The free,
 * activate-license and retry choices close it with the OK exit code. Opening the browser records
 * BROWSE and opens the link but leaves the dialog open.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TrialExpiredDialog extends DialogWrapper implements TrialExpiredView {
  private JComponent content;
  /**
   * Stays null if the window is closed before any choice is made.
   */
  private TrialChoice choice = null;

  public TrialExpiredDialog(Project project) {
    super(project, true, IdeModalityType.IDE);
  }

  public void showContent(JComponent content, Dimension minSize) {
    this.content = new JPanel();
    this.content.setMinimumSize(minSize);
    this.content.add(content);
    this.content.setLayout(new GridLayout());
    // showContent must be called before the dialog is shown, since init builds the dialog from the
    // content through createCenterPanel.
    init();
    resize();
  }

  @Override
  protected JComponent createCenterPanel() {
    return content;
  }

  public enum TrialChoice {FREE, ACTIVATE_LICENSE, BROWSE, RETRY}

  @Override
  public void chooseFree() {
    choice = TrialChoice.FREE;
    close();
  }

  @Override
  public void chooseActivateLicense() {
    choice = TrialChoice.ACTIVATE_LICENSE;
    close();
  }

  @Override
  public void openBrowser(String link) {
    choice = TrialChoice.BROWSE;
    BrowserUtil.browse(link);
  }

  @Override
  public void chooseRetry() {
    choice = TrialChoice.RETRY;
    close();
  }

  public void resize() {
    if (isVisible()) {
      pack();
    }
  }

  public void close() {
    // The OK exit code makes the caller's showAndGet return true.
    close(DialogWrapper.OK_EXIT_CODE);
  }

  @Override
  protected Action[] createActions() {
    return new Action[0];
  }

  public TrialChoice getChoice() {
    return choice;
  }
}
