/*
 * Builds user notifications about remote servers and sends them through the shared notification
 * service. Every public method ends in createNotification, which wraps title and message in an
 * HTML message producer. It sends the notification once, immediately, as a short notification in
 * the remoting area, at info, warning or error level with an optional type. Messages may contain
 * HTML such as line breaks and command links.
 */
package com.talnolio.jrebel.remoting.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Responsible for creating all the notifications related to remote server.
 */
public class RemotingNotifier {

  /**
   * Remote module id needs to be unique per server
   */
  public void showRemoteServerDuplicateDeploymentDetected(String remoteServerUrl, List<String> moduleIds) {
    // Every rejected module id is listed, joined by commas; for example, ids a and b end the
    // message with "module(s) a, b."
    String title = "Duplicate deployments on server!";
    StringBuilder messageBuilder = new StringBuilder();
    messageBuilder.append("Multiple deployments on remote server ")
            .append(remoteServerUrl)
            .append(" have identical remote module IDs in rebel-remote.xml. Server rejected updates for module(s) ")
            .append(StringUtils.join(moduleIds, ", ")).append(".");

      String message = messageBuilder.toString();
      createSingleErrorNotification(title, message);

  }

  /**
   * Success here means info level. The overloads taking a type pass it through; the others pass
   * null.
   */
  public void createSingleSuccessNotification(String title, String message) {
    createNotification(title, message, Level.INFO, null);
  }

  public void createSingleSuccessNotification(String title, String message, NotificationType type) {
    createNotification(title, message, Level.INFO, type);
  }

  public void createSingleWarningNotification(String title, String message) {
    createNotification(title, message, Level.WARNING, null);
  }

  public void createSingleWarningNotification(String title, String message, NotificationType type) {
    createNotification(title, message, Level.WARNING, type);
  }

  public void createSingleErrorNotification(String title, String message) {
    createNotification(title, message, Level.ERROR, null);
  }

  public void createSingleErrorNotification(String title, String message, NotificationType type) {
    createNotification(title, message, Level.ERROR, type);
  }

  /**
   * Repeat.ONCE, immediate() and asShortNotification() fix how every notification from this class
   * is shown. A null type is forwarded to setType as is.
   */
  private void createNotification(
          @NotNull String title,
          @NotNull String message,
          @NotNull Level level,
          @Nullable NotificationType type) {
    HtmlMessageProducer valueProducer = new HtmlMessageProducer(
            title,
            message);
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.REMOTING, level)
            .setMessage(valueProducer)
            .setType(type)
            .immediate()
            .asShortNotification()
            .send();
  }

  /**
   * A warning whose whole message is a single command link, so the title alone states the problem.
   */
  public void showNoRemoteServersConfiguredNotification() {
    String title = "No remote servers configured";
    String message = HtmlUtils.link("openRemotingServers", "Add remote server now.");
    createSingleWarningNotification(title, message);
  }

  public void showNoRemoteServersActivatedNotification() {
    String title = "No active remote servers";
    String message = HtmlUtils.link("openRemotingServersList", "Activate a remote server now.");
    createSingleWarningNotification(title, message);
  }

  public void showRemoteServerSupportEnabledNotification(@NotNull String pluginName) {
    String title = "Remote server support enabled for " + pluginName;
    // The second link uses the command of REMOTING_ENABLED_ON_PROJECT, the same constant passed as
    // the notification type, so link and type stay tied together.
    String message = "Start the remote server with -Drebel.remoting_plugin=true and deploy the project.<br><br>" + HtmlUtils.link(NotificationType.REMOTING_ENABLED_ON_PROJECT.command, "Don't show this again");
    createNotification(title, message, Level.INFO, NotificationType.REMOTING_ENABLED_ON_PROJECT);
  }

  /**
   * Both this error and the license error use the untyped overload, so they carry no notification
   * type.
   */
  public void showRemoteServerOutOfDateError(String remoteServerName) {
    String title = "JRebel agent on remote server out of date!";
    String message = "The JRebel agent on " + remoteServerName + " is not compatible with your IDE plugin. Upgrade to the latest JRebel version on the remote server.";
    createSingleErrorNotification(title, message);
  }

  public void showNoLicenseError() {
    String title = "No license found";
    String message = "Activate JRebel to synchronize.";
    createSingleErrorNotification(title, message);
  }
}
