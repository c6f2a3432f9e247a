/*
 * Static helpers that build and show IDE notifications through NotificationBuilder for plugin,
 * license, crash, trial, upgrade and feedback events. Most messages use anchors with an empty
 * href, so the attached listener, not the link target, decides what a click does: it opens a
 * browser page, runs an IDE action by id, or opens the feedback dialog. Several browser listeners
 * are created only when the desktop API is supported, and otherwise no listener is set. The shared
 * logger is exposed to the crash feedback listener in this package.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.commands.ActionCommand;
import com.zt.jrebel.android.ide.spi.json.LinkHandler;

import java.awt.Desktop;
import java.net.URL;
import java.util.Locale;

import javax.swing.event.HyperlinkEvent;

import org.slf4j.Logger;

public class Notifications {
    private static final Logger logger = LogFactory.getLogger(Notifications.class);

    /**
     * A click runs the platform action registered as "WelcomeScreen.Plugins" through the action
     * manager with a synthesized input event, then hides the balloon.
     */
    public static void showPluginOutdatedNotification(Project project) {
        NotificationListener listener = new NotificationListener.Adapter() {
            @Override
            protected void hyperlinkActivated(Notification notification, HyperlinkEvent hyperlinkEvent) {
                String getListActionId = "WelcomeScreen.Plugins";
                ActionManager actionManager = ActionManager.getInstance();
                actionManager.tryToExecute(actionManager.getAction(getListActionId), ActionCommand.getInputEvent(getListActionId), null, null, true);
                notification.hideBalloon();
            }
        };
        NotificationBuilder.warning("Plugin is out of date", "<html>Get the latest and greatest version for improved performance and stability. " +
            "<a href=''>Update JRebel for Android now.</a></html>"
        ).setListener(listener).show(project);
    }

    /**
     * The apply-changes action's shortcut text is inserted after the menu path; Locale.US keeps
     * the formatting independent of the user's locale.
     */
    public static void showApplyChangesHint(Project project) {
        NotificationBuilder.info(
            "Want to see your changes?",
            String.format(Locale.US, "<html>Use <b>Run > Apply Changes with JRebel for Android</b> %s to see your updates.",
                Strings.getShortcutText("JRebelAndroidApplyChanges")
            )
        ).show(project);
    }

    /**
     * The report is created at the moment the crash is shown and handed to the listener, so a
     * later click sends the logs as they were at this point.
     */
    public static void showCrashNotification(final Project project, final String feedbackTitle) {
        logger.d("Showing crash notification.");
        final String reportText = CrashLogs.createReport();
        NotificationListener listener = new CrashFeedbackListener(reportText, project, feedbackTitle);
        NotificationBuilder.error("Something went terribly wrong!",
            "<html>Please let us know what happened by <a href=''>sending logs and feedback.</a></html>"
        ).setListener(listener).show(project);
    }

    public static void showMessage(Project project, String title, String message) {
        showMessageWithLink(project, null, title, message);
    }

    /**
     * The handler given here decides what any link in the message does. FEEDBACK builds a fresh
     * report at click time and opens the feedback dialog without a preset title. BROWSER opens the
     * link's own URL, so in that case the message must carry a real href. The message is shown as
     * an error-level balloon.
     */
    public static void showMessageWithLink(
        final Project project,
        final LinkHandler handler,
        String title,
        String message
    ) {
        NotificationListener notificationListener = new NotificationListener() {
            final LinkHandler linkHandler = handler;
            final Project linkProject = project;

            @Override
            public void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
                URL url = event.getURL();
                switch (linkHandler) {
                    case FEEDBACK:
                        final String reportText = CrashLogs.createReport();
                        new FeedbackDialog(
                            linkProject,
                            "JRebel for Android Feedback",
                            null,
                            CrashLogs.collectAttachments(reportText),
                            new FeedbackSender(linkProject)
                        ).show();
                        break;
                    case BROWSER:
                        // Swing's HyperlinkEvent gives a null URL when the href cannot be parsed
                        // as one, as with the empty hrefs used elsewhere in this class; nothing is
                        // opened then.
                        if (url != null) {
                            BrowserUtil.browse(event.getURL());
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        NotificationBuilder.error(title, message).
            setListener(notificationListener).
            setDisplayType(NotificationBuilder.DisplayType.BALLOON).
            show(project);
    }

    public static void showLicenseNotification(Project project, String message) {
        NotificationListener listener = null;
        // The purchase link gets a listener only when the desktop API is supported; otherwise the
        // notification is shown without one.
        if (Desktop.isDesktopSupported()) {
            listener = new NotificationListener.Adapter() {
                @Override
                protected void hyperlinkActivated(Notification notification, HyperlinkEvent hyperlinkEvent) {
                    BrowserUtil.browse("http://vendor.example/software/jrebel-for-android/buy?utm_source=androidstudio");
                }
            };
        }
        String title = "<html>Please check your license <a href=''>features</a>.</html>";
        NotificationBuilder.info(message, title).setListener(listener).show(project);
    }

    public static void showPausedAtBreakpoint(Project project) {
        NotificationBuilder.info(
            "App paused at a breakpoint",
            "Applying changes can fail while the app is paused at a breakpoint."
        ).setDisplayType(NotificationBuilder.DisplayType.BALLOON).show(project);
    }

    public static void showUpgradeComplete(Project project) {
        NotificationListener notificationListener = null;
        if (Desktop.isDesktopSupported()) {
            notificationListener = new NotificationListener.Adapter() {
                @Override
                protected void hyperlinkActivated(Notification notification, HyperlinkEvent hyperlinkEvent) {
                    BrowserUtil.browse("http://vendor.example/rebellabs/jrebel-for-android-2-0/?utm_source=androidstudio");
                }
            };
        }
        NotificationBuilder.info("Upgrade to JRebel for Android 2.0 complete!",
            "<html>\n" +
                "\u2022 Debugger unlocked!<br/>\n" +
                "\u2022 JNI linking unlocked!<br/>\n" +
                "\u2022 Multidex unlocked!<br/>\n" +
                "For more information, head over <a href=''>here</a>." +
                "</html>"
        ).setListener(notificationListener).show((Project) null);
    }

    public static void showTrialExtended(Project project, TrialInfo trialInfo) {
        // The expiry date is formatted with a fixed pattern from the trial information; clicking
        // the link runs the activation action by id.
        String date = DateFormats.forPattern("dd MMM, YYYY").format(trialInfo);
        String extended = String.format(
            Locale.US,
            "This trial now expires on %s. <a href=''>More info.</a>",
            date
        );
        NotificationListener listener = new NotificationListener() {
            @Override
            public void hyperlinkUpdate(Notification notification, HyperlinkEvent hyperlinkEvent) {
                String actionId = "JRebelAndroidActivate";
                ActionManager actionManager = ActionManager.getInstance();
                actionManager.tryToExecute(actionManager.getAction(actionId), ActionCommand.getInputEvent(actionId), null, null, true);
            }
        };
        NotificationBuilder.info("We have extended your trial!", extended).setListener(listener).show(project);
    }

    /**
     * The title, text and URL all come from BuyLinks.config.notification, so their wording is set
     * outside this method.
     */
    public static void showPurchaseNotification(Project project) {
        NotificationListener notificationListener = null;
        if (Desktop.isDesktopSupported()) {
            notificationListener = new NotificationListener.Adapter() {
                @Override
                protected void hyperlinkActivated(Notification notification, HyperlinkEvent hyperlinkEvent) {
                    BrowserUtil.browse(BuyLinks.config.notification.url);
                }
            };
        }
        NotificationBuilder.info(BuyLinks.config.notification.title, BuyLinks.config.notification.text).setListener(notificationListener).show(project);
    }

    public static void showBuildGradleUpdated(Project project) {
        NotificationListener notificationListener = new NotificationListener() {
            @Override
            public void hyperlinkUpdate(Notification notification, HyperlinkEvent hyperlinkEvent) {
                BrowserUtil.browse("http://vendor.example/blog/get-ready-for-the-next-wave-of-jrebel-for-android-features/?utm_source=androidstudio");
            }
        };

        NotificationBuilder.info(
            "Your build.gradle file has been updated",
            "Previous Gradle modifications have been removed. <a href=''>More details.</a>"
        ).setListener(notificationListener).show(project);
    }

    /**
     * Every ":reloads" in both title and text is replaced; for example, "You have :reloads reloads
     * left" with reloads 5 becomes "You have 5 reloads left".
     */
    public static void showReloadCount(Project project, String expireMsgTitle, String expireMsgText, int reloads) {
        // Replace all occurrences of :reloads with the amount of reloads
        expireMsgTitle = expireMsgTitle.replace(":reloads", String.valueOf(reloads));
        expireMsgText = expireMsgText.replace(":reloads", String.valueOf(reloads));

        NotificationListener notificationListener = new NotificationListener.Adapter() {
            @Override
            protected void hyperlinkActivated(Notification notification, HyperlinkEvent hyperlinkEvent) {
                BrowserUtil.browse("http://vendor.example/software/jrebel-for-android/buy/?utm_source=androidstudio&utm_medium=notification&utm_campaign=JRARelease");
            }
        };

        NotificationBuilder.info(expireMsgTitle, expireMsgText).setListener(notificationListener).show(project);
    }

    public static void showEnterpriseUpgraded(Project project) {
        NotificationListener notificationListener = new NotificationListener() {
            @Override
            public void hyperlinkUpdate(Notification notification, HyperlinkEvent hyperlinkEvent) {
                BrowserUtil.browse("https://vendor.example/rebellabs/introducing-jrebel-for-android-enterprise");
            }
        };

        NotificationBuilder.info(
            "Good news, everyone!",
            "<html>You have been upgraded to JRebel for Android Enterprise version. <a href=''>Read more</a></html>"
        ).setListener(notificationListener).show(project);
    }

    public static void showFeedbackSent(Project project) {
        NotificationBuilder.info("JRebel for Android feedback", "Feedback sent.").show(project);
    }

    public static void showInfo(Project project, String message) {
        NotificationBuilder.info("JRebel for Android", message).setDisplayType(NotificationBuilder.DisplayType.LOG_MESSAGE).show(project);
    }

    /**
     * Package-private so that CrashFeedbackListener logs through this class's logger.
     */
    static Logger getLogger() {
        return logger;
    }
}
