/*
 * Builds and shows the plugin's IDE notifications through the AndroidNotification builder,
 * chaining info2, error2 or warning with an optional listener and channel before show(project).
 * Instance methods implement JRebelNotifications for trial and licensing messages and need the
 * project and a TrialExtensionRouter; static methods take the project on each call. The trial
 * messages share linkListener, which hands jrebel: links to the router and opens other links in
 * the browser. Error notices built by showNotificationWithLink send clicks to handleLinkClick,
 * which either opens a feedback dialog with collected logs or opens the clicked URL.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.commands.ActionCommand;
import com.talnolio.jrebel.android.studio.ui.notifications.JRebelNotifications;
import com.zt.jrebel.android.ide.spi.json.LinkHandler;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

import javax.swing.event.HyperlinkEvent;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows IDEA notifications in a consistent manner.
 */
public class NotificationsImpl implements JRebelNotifications {
  private static final Logger log = LoggerFactory.getLogger(NotificationsImpl.class);

  /**
   * Target of every notice the instance methods show; the static methods take their own project
   * argument instead.
   */
  private final Project project;
  /**
   * Read through getTrialRouter by linkListener so that jrebel: links can be dispatched.
   */
  private final TrialExtensionRouter trialRouter;

  public NotificationsImpl(Project project, TrialExtensionRouter trialRouter) {
    this.project = project;
    this.trialRouter = trialRouter;
  }

  @Override
  public void showLegacyNotification() {
    // Stays null when java.awt.Desktop is unsupported, so the legacy notice is then shown with a
    // null listener and no browser call wired to its link.
    NotificationListener.Adapter onClickListener = null;
    if (Desktop.isDesktopSupported()) {
      onClickListener = new NotificationListener.Adapter() {
        @Override
        protected void hyperlinkActivated(Notification notification, HyperlinkEvent event) {
          BrowserUtil.browse("https://vendor.example/rebellabs/introducing-jrebel-for-android-enterprise");
        }
      };
    }

      AndroidNotification.
        info2(Messages.TrialMessages.DeprecatedTrialMessages.trialAddedMessage,
              Messages.TrialMessages.DeprecatedTrialMessages.celebrationMessage).
        setListener(onClickListener).
        show(project);

  }

  @Override
  public void showLegacyNotificationData(DateTime trialExpiryDate) {
    // The pattern gives day, short month and year. The month name follows the JVM default locale
    // because the formatter sets none; Locale.US only governs String.format.
    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd MMM, YYYY");
    String description = String.format(Locale.US, "This trial now expires on %s. " +
                                                  "<a href=''>More info.</a>",
                                       dateFormatter.print(trialExpiryDate));

    // A click on this notice runs the activation action; the link's target plays no part in what
    // happens.
    final NotificationListener onClickAction = (notification, event) -> activateJRebel(notification, event);

    AndroidNotification.
        info2("We have extended your trial!", description).
        setListener(onClickAction).
        show(project);
  }

  @Override
  public void showTrialNotification() {
    // These four trial notices share linkListener, so their links can carry jrebel: routes that
    // the router resolves instead of the browser.
    AndroidNotification.
        info2("JRebel for Android trial extended", Messages.TrialMessages.TrialExtendedMessages.message).
        setListener(linkListener).
        show(project);
  }

  @Override
  public void showExpiredNotification() {
    AndroidNotification.
        info2("JRebel for Android Enterprise Trial available", Messages.TrialMessages.TrialStartMessages.message).
        setListener(linkListener).
        show(project);
  }

  @Override
  public void showActivationNotification() {
    AndroidNotification.
        info2("JRebel for Android Enterprise Trial reset", Messages.TrialMessages.TrialResetMessages.message).
        setListener(linkListener).
        show(project);
  }

  @Override
  public void showUpdateNotification() {
    AndroidNotification.
        info2("JRebel for Android updated", Messages.TrialMessages.WarmupMessages.message).
        setListener(linkListener).
        show(project);
  }

  /**
   * Runs the IDE action registered as JRebelAndroidActivate with an input event made for that id;
   * the final true asks ActionManager to run it now.
   */
  private static void activateJRebel(Notification notification, HyperlinkEvent event) {
    ActionManager aman = ActionManager.getInstance();
    AnAction action = aman.getAction("JRebelAndroidActivate");

    aman.tryToExecute(action, ActionCommand.getInputEvent("JRebelAndroidActivate"), null, null, true);
  }

  /**
   * Inserts the shortcut text that ApplyChangesKey returns for the apply-changes action id into
   * the hint.
   */
  public static void showApplyChangesHint(Project project) {
    AndroidNotification.
        info2("Want to see your changes?",
              String.format(Locale.US, "<html>Use <b>Run > Apply Changes with JRebel for Android</b> %s to see your updates.",
                     ApplyChangesKey.getShortcutText("JRebelAndroidApplyChanges"))).
        show(project);
  }

  public static void showCrashNotification(final Project project, final String email) {
    log.debug("Showing crash notification.");

    // Read when the notice is shown, not when it is clicked, so the logs gathered later belong to
    // the module marked before the crash even if another module runs in between.
    final String lastRanModuleId = FeedbackLogs.getLastRanModuleId();

    AndroidNotification.
        error2("Something went terribly wrong!",
               "<html>Please let us know what happened by <a href=''>sending logs and feedback.</a></html>").
        setListener(new NotificationListener.Adapter() {
          @Override
          protected void hyperlinkActivated(Notification notification, HyperlinkEvent event) {
            log.info("Send logs and feedback link in the bubble was clicked");

            notification.hideBalloon();

            // The report carries the given email, the remembered module's logs plus the IDE and
            // Gradle logs, and the UNEXPECTED_ERROR reason; the dialog gets no callback.
            Collection<File> feedbackLogs = FeedbackLogs.collectFeedbackLogs(lastRanModuleId);
            FeedbackReport feedback = FeedbackReport.createWithEmail(email, feedbackLogs, FeedbackReason.UNEXPECTED_ERROR);
            new FeedbackDialog(project, "JRebel for Android Feedback", feedback, new BackgroundFeedbackSender(project), null).show();
          }
        }).
        show(project);
  }

  public static void showErrorNotification(Project project, String title, String textBody) {
    showNotification(project, null, FeedbackReason.UNEXPECTED_ERROR, title, textBody);
  }

  public static void showNotification(Project project, LinkHandler linkHandler, FeedbackReason feedbackReason, String title,
                                      String textBody) {
    showNotificationWithLink(project, linkHandler, feedbackReason, title, textBody, null, null);
  }

  /**
   * The listener captures every argument, so a later click rebuilds the feedback report with the
   * same reason, comment and callback. Every notice sent through here uses the STICKY_BALLOON
   * channel.
   */
  public static void showNotificationWithLink(Project project, LinkHandler linkHandler, FeedbackReason feedbackReason, String title,
                                              String textBody, String comment, FeedbackCallback feedbackCallback) {

    NotificationListener notificationListener = (notification, event) ->
      handleLinkClick(linkHandler, comment, feedbackReason, project, feedbackCallback, notification, event);

    AndroidNotification.error2(title, textBody).
      setListener(notificationListener).
      setChannel(AndroidNotification.NotificationChannel.STICKY_BALLOON).
      show(project);
  }

  public static void showIncrementalCompileDisabled(Project project, String nonIncrFCNames) {
    AndroidNotification.
        info2("Incremental Java compilation disabled", nonIncrFCNames).
        setChannel(AndroidNotification.NotificationChannel.BALLOON).
        show(project);
  }

  public static void showDesugarNonIncremental(final Project project) {
    String headerMsg = "Desugar is non-incremental!";
    String bodyMsg = "<html>Desugar transformation is non-incremental using Android " +
                     "Gradle Plugin 3.0.0 or later. " +
                     "<a href=''>More details</a>.</html>";
    // Any link click opens the desugaring FAQ entry in the browser.
    NotificationListener.Adapter onClickAction = new NotificationListener.Adapter() {
      @Override
      protected void hyperlinkActivated(Notification notification, HyperlinkEvent event) {
        BrowserUtil.browse("https://vendor.example/software/jrebel-for-android/faq/#404");
      }
    };

    AndroidNotification.
      info2(headerMsg, bodyMsg).
      setListener(onClickAction).
      show(project);
  }

  public static void showCannotApplyChanges(Project project) {
    AndroidNotification.
        info2("Cannot apply changes", "JRebel for Android is still starting up. Please try again in a few moments.").
        show(project);
  }

  public static void showAppPausedWarning(Project project) {
    AndroidNotification.
        info2("App paused at a breakpoint", "Applying changes can fail while the app is paused at a breakpoint.").
        setChannel(AndroidNotification.NotificationChannel.BALLOON).
        show(project);
  }

  public static void showReloadsBuyPrompt(Project project, String notificationTitle, String notificationText, int remainingReloads) {

    // The :reloads placeholder is replaced in both strings. For example, "Only :reloads left" with
    // 3 remaining becomes "Only 3 left"; text without the placeholder passes through unchanged.
    notificationTitle = notificationTitle.replace(":reloads", String.valueOf(remainingReloads));
    notificationText = notificationText.replace(":reloads", String.valueOf(remainingReloads));


    // Any link opens the purchase page with fixed campaign tracking parameters appended.
    NotificationListener.Adapter onClickAction = new NotificationListener.Adapter() {
      @Override
      protected void hyperlinkActivated(Notification notification, HyperlinkEvent event) {
        BrowserUtil.browse("http://vendor.example/software/jrebel-for-android/buy/" +
                "?utm_source=androidstudio" +
                "&utm_medium=notification" +
                "&utm_campaign=JRARelease");
      }
    };

    AndroidNotification.
        info2(notificationTitle, notificationText).
        setListener(onClickAction).
        show(project);
  }

  public static void showEnterpriseUpgrade(Project project) {
    // Any link in the upgrade notice opens the enterprise announcement page in the browser.
    NotificationListener listener = new NotificationListener() {
        @Override
        public void hyperlinkUpdate(Notification notification, HyperlinkEvent hyperlinkEvent) {
            BrowserUtil.browse("https://vendor.example/rebellabs/introducing-jrebel-for-android-enterprise");
        }
    };

      AndroidNotification.
          info2("Good news, everyone!",
                "<html>You have been upgraded to JRebel for Android Enterprise version. " +
                "<a href=''>Read more</a></html>").
          setListener(listener).
          show(project);
  }

  public static void showFeedbackSent(Project project) {
    AndroidNotification.
        info2("JRebel for Android feedback", "Feedback sent.").
        show(project);
  }

  public static void showInfo(Project project, String text) {
      // Uses the LOG_MESSAGE channel, unlike most notices here, which keep the builder's default
      // channel.
      AndroidNotification.
          info2("JRebel for Android", text).
          setChannel(AndroidNotification.NotificationChannel.LOG_MESSAGE).
          show(project);
  }

  public static void showCouldNotStart(Project project) {
      AndroidNotification.
          warning("Could not start", "Please select an Android run configuration and try again.").
          show(project);
  }

  public static void showGradleSyncFailed(Project project) {
    String title = "Gradle sync failed or incomplete";
    String text = "JRebel for Android requires a successful Gradle sync";
    // Goes through showErrorNotification, so it gets the sticky error balloon and the
    // UNEXPECTED_ERROR feedback reason.
    showErrorNotification(project, title, text);
  }

  private static void handleLinkClick(LinkHandler linkHandler,
                                      String comment,
                                      FeedbackReason feedbackReason,
                                      Project project,
                                      FeedbackCallback feedbackCallback, Notification notification, HyperlinkEvent event) {
    URL url = event.getURL();

    // FEEDBACK reads the last-run module at click time and embeds a non-null comment in the
    // report; otherwise it uses the plain factory. Handler values other than the two cases below
    // do nothing.
    switch (linkHandler) {
      case FEEDBACK:
        Collection<File> feedbackLogs = FeedbackLogs.collectFeedbackLogs(FeedbackLogs.getLastRanModuleId());

        FeedbackReport report;
        if (comment != null) {
          report = FeedbackReport.createWithComment(comment, feedbackLogs, feedbackReason);
        } else {
          report = FeedbackReport.create(feedbackLogs, feedbackReason);
        }

        new FeedbackDialog(project, "JRebel for Android Feedback", report, new BackgroundFeedbackSender(project), feedbackCallback).show();
        break;
      case BROWSER:
        // The clicked URL is opened only when Swing could parse the href; a null URL makes the
        // click do nothing.
        if (url != null) {
          BrowserUtil.browse(event.getURL());
        }
        break;
    }
  }

  /**
   * Static accessor that the anonymous linkListener uses to reach this instance's router.
   */
  static TrialExtensionRouter getTrialRouter(NotificationsImpl instance) {
    return instance.trialRouter;
  }

  /** Opens trial extension related hyperlinks internally. */
  private final NotificationListener linkListener = new NotificationListener() {
    @Override
    public void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
      final URL url = event.getURL();
      // Swing cannot turn a jrebel: href into a java.net.URL, so getURL is null for those links
      // and the raw href comes from the event description.
      final String stringLink = url != null ? url.toString() : event.getDescription();
      // jrebel: links are routed by path only; the router throws IllegalStateException for a path
      // with no matching TrialExtensionAction.
      if (stringLink.startsWith("jrebel:")) {
        JRebelUrl jrebelUrl = JRebelUrl.parse(stringLink);
        getTrialRouter(NotificationsImpl.this).dispatch(jrebelUrl);

        // Only an explicit dismiss=false query parameter keeps the notice open; a missing
        // parameter or any other value expires it.
        if (!"false".equals(jrebelUrl.getQueryParams().get("dismiss"))) {
          notification.expire();
        }
      } else {
        // Plain links open in the browser and always expire the notice.
        BrowserUtil.browse(stringLink);
        notification.expire();
      }
    }
  };

  /**
   * Gives other code in the package access to this class's logger.
   */
  static Logger getLogger() {
    return log;
  }
}
