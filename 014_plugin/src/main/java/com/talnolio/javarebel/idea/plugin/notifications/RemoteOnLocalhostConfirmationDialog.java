/*
 * Asks the user to confirm enabling remoting for an application on localhost, with the URL
 * inserted into the message; ask returns true only for the Yes answer.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class RemoteOnLocalhostConfirmationDialog {

  private static final String TEXT = "You are enabling JRebel Remoting for a project running on the local machine (localhost %APPLICATION_URL%).\nRemoting should only be enabled for applications running on a remote machine.\nAre you sure this is what you want to do?";
  private static final String TITLE = "JRebel Remoting on the local machine";

  private Project project;

  public RemoteOnLocalhostConfirmationDialog(Project project) {
    this.project = project;
  }

  public static boolean ask(String url) {
    int ans = JOptionPane.showConfirmDialog(new JFrame(), TEXT.replaceAll("%APPLICATION_URL%", url), TITLE, JOptionPane.YES_NO_OPTION);
    // 0 is JOptionPane.YES_OPTION; choosing No or closing the dialog gives false.
    if(ans == 0) return true;
    return false;
  }
}
