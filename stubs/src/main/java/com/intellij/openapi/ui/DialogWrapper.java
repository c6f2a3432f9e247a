package com.intellij.openapi.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Stand-in for IntelliJ IDEA's DialogWrapper: a JDialog holding the subclass's center panel and a row of buttons for
 * its actions (OK and Cancel unless createActions says otherwise). show() blocks until the dialog closes unless it is
 * modeless; the exit code tells how it was closed. Headless, there is no one to answer: a dialog is cancelled at once.
 */
public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  public enum IdeModalityType { IDE, PROJECT, MODELESS }

  private final JDialog dialog = GraphicsEnvironment.isHeadless() ? null : new JDialog((Window) null);
  private int exitCode = CANCEL_EXIT_CODE;

  protected DialogWrapper(Project project, boolean canBeParent, IdeModalityType modalityType) {
    if (dialog != null) dialog.setModalityType(modalityType == IdeModalityType.MODELESS ? Dialog.ModalityType.MODELESS
        : Dialog.ModalityType.APPLICATION_MODAL);
  }

  protected DialogWrapper(Project project, boolean canBeParent) {
    this(project, canBeParent, IdeModalityType.IDE);
  }

  protected abstract JComponent createCenterPanel();

  protected void init() {
    if (dialog == null) {
      createCenterPanel();
      return;
    }
    dialog.getContentPane().removeAll();
    dialog.getContentPane().setLayout(new BorderLayout());
    JComponent center = createCenterPanel();
    if (center != null) dialog.getContentPane().add(center, BorderLayout.CENTER);
    JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (Action action : createActions()) south.add(new JButton(action));
    if (south.getComponentCount() > 0) dialog.getContentPane().add(south, BorderLayout.SOUTH);
    dialog.pack();
  }

  protected Action[] createActions() {
    return new Action[] {getOKAction(), getCancelAction()};
  }

  protected Action getOKAction() {
    return new AbstractAction("OK") {
      @Override
      public void actionPerformed(ActionEvent e) {
        doOKAction();
      }
    };
  }

  protected Action getCancelAction() {
    return new AbstractAction("Cancel") {
      @Override
      public void actionPerformed(ActionEvent e) {
        doCancelAction();
      }
    };
  }

  protected void doOKAction() {
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  public void show() {
    if (dialog == null) {
      Logger.getInstance(DialogWrapper.class.getName()).info("Headless: cancelled the dialog " + getClass().getName());
      exitCode = CANCEL_EXIT_CODE;
      return;
    }
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  /** Shows the dialog; the result is done when it closes with OK. */
  public com.intellij.openapi.util.AsyncResult<Boolean> showAndGetOk() {
    com.intellij.openapi.util.AsyncResult<Boolean> result = new com.intellij.openapi.util.AsyncResult<Boolean>();
    if (showAndGet()) result.setDone(true); else result.setRejected();
    return result;
  }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    dispose();
  }

  public void dispose() {
    if (dialog != null) dialog.dispose();
  }

  public int getExitCode() {
    return exitCode;
  }

  public boolean isOK() {
    return getExitCode() == OK_EXIT_CODE;
  }

  public boolean isVisible() {
    return dialog != null && dialog.isVisible();
  }

  public void pack() {
    if (dialog != null) dialog.pack();
  }

  public void setTitle(String title) {
    if (dialog != null) dialog.setTitle(title);
  }

  public String getTitle() {
    return dialog == null ? null : dialog.getTitle();
  }

  public void setSize(int width, int height) {
    if (dialog != null) dialog.setSize(width, height);
  }

  public Window getWindow() {
    return dialog;
  }

  public JComponent getContentPane() {
    return dialog == null ? null : (JComponent) dialog.getContentPane();
  }
}
