/*
 * Decides whether a remote server deletion needs confirmation and builds the dialog text. It looks
 * up projects that use the server explicitly and prefixes a usage sentence when there are any. It
 * then hands the title and message to a caller-supplied displayer and returns its answer. For one
 * product the text uses HTML breaks and an html wrapper; otherwise it uses plain newlines.
 */
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

public class RemoteServersDialogUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteServersDialogUtil.class);

  private RemoteServersDialogUtil() {
  }

  /**
   * Checks whether server is being used explicitly and shows a confirmation dialog if it is.
   * In any case it displays a confirmation dialog for user if required.
   * 
   * @return true if server deletion has been confirmed
   */
  public static boolean confirmDeletingServer(RemotingContext ctx, @NotNull RemoteServerConfiguration server,
                                              boolean alwaysShowDialog, @NotNull DeletionConfirmationDisplayer dialog) {
    log.debug("Checking server {} for deletion", server);
    List<IdeModule> projectsUsedIn = ctx.getConfigurations().getProjectsUsingServerExplicitly(server);
    String usedByProjects = "";
    Product product = JRebelClientAdapter.getInstance().getClientSettings().getProduct();
    boolean pluginProduct = Product.INTELLIJ.equals(product);
    // With no explicit users, deletion is confirmed without any dialog unless alwaysShowDialog is
    // set. In that case the message has no usage prefix.
    if (projectsUsedIn.isEmpty()) {
      if (!alwaysShowDialog) {
        return true;
      }
    } else {
      String projectCountMsg = "This remote server is used by ";
      // One or two projects are named and more are only counted; for example, three give "This
      // remote server is used by 3 projects."
      if (projectsUsedIn.size() == 1) {
        projectCountMsg += String.format("project %s", projectsUsedIn.get(0).getName());
      } else if (projectsUsedIn.size() == 2) {
        projectCountMsg += String.format("projects %s and %s", projectsUsedIn.get(0).getName(), projectsUsedIn.get(1).getName());
      } else {
        projectCountMsg += String.format("%d projects", projectsUsedIn.size());
      }
      projectCountMsg += ".";

      if (pluginProduct) {
        usedByProjects = projectCountMsg + "<br><br>";
      } else {
        usedByProjects = projectCountMsg + "\n\n";
      }
    }

    final String message = String.format("%sAre you sure you want to remove remote server %s?", usedByProjects, server.getNameOrUrl());
    String dialogMessage = pluginProduct ? "<html>" + message + "</html>" : message;
    return dialog.showDialogAndGetResult("Remove JRebel remote server?", dialogMessage);
  }


  /**
   * Supplied by the caller to show the dialog; its boolean answer becomes the result of
   * confirmDeletingServer.
   */
  public static interface DeletionConfirmationDisplayer {

    /**
     * @return true if deletion has been confirmed
     */
    boolean showDialogAndGetResult(String title, String message);
  }
}
