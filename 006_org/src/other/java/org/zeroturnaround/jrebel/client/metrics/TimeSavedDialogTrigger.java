/*
 * Decides once whether to offer the user a dialog about their average redeploy time, and reports
 * the answer as a metrics message. init returns early when usage reporting is off or the consent
 * popup may be shown; otherwise it schedules tryShowDialog on the shared executor after 20
 * seconds. tryShowDialog runs more checks, then waits for a single real license status and opens
 * the dialog through the caller's DialogResultProvider only when that status is valid. The answer
 * comes back through DialogResultCallback and is handled on the shared executor.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class TimeSavedDialogTrigger {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(TimeSavedDialogTrigger.class);

    /**
     * The only way this class opens the dialog; it is supplied by the caller of init.
     */
    private final DialogResultProvider resultProvider;

    private TimeSavedDialogTrigger(DialogResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    public static void init(@NotNull DialogResultProvider resultProvider) {
        if (isUsageReportingDisabled()) {
            log.debug("Not showing dialog as usage reporting has been disabled");
            return;
        }

        if (MetricsConsent.shouldShowMetricsConsentPopup()) {
            log.debug("Not showing dialog as user could see consent dialog");
            return;
        }

        TimeSavedDialogTrigger timeSavedDialogTrigger = new TimeSavedDialogTrigger(resultProvider);
        // The 20-second delay and every check in tryShowDialog run on the shared executor, not on
        // the thread that calls init.
        SharedScheduler.getExecutor().schedule(timeSavedDialogTrigger::tryShowDialog, 20, TimeUnit.SECONDS);
    }

    final void tryShowDialog() {
        // Presence decides, not the value: any stored timestamp means the dialog was offered
        // before.
        if (getDialogSeenPreference().isPresent()) {
            log.debug("Not showing dialog as user has seen it before");
            return;
        }

        if (isUsingCustomRedeployTime()) {
            log.debug("Not showing dialog as user has custom redeploy time");
            return;
        }

        if (MixPanelMetricsUtil.doesNotHaveAnyReloads()) {
            log.debug("Not showing dialog as user does not seem to have any reloads/remote syncs");
            return;
        }

        log.debug("Will wait for license status");
        // The listener handles one status only. An invalid status ends the attempt without marking
        // the dialog as seen, so a later init can try again.
        Watcher.listenForRealLicenseStatusOnce(licenseStatus -> {
            if (licenseStatus.isValid()) {
                log.debug("Will show dialog");
                // The dialog is marked as seen before it opens, so it is not offered again
                // whatever the user answers, or even if no answer arrives.
                getDialogSeenPreference().setValue(System.currentTimeMillis());
                resultProvider.openDialog(getCallback());
            } else {
                log.debug("Not showing dialog as user doesn't have valid license status");
            }
        });
    }

    private static boolean isUsageReportingDisabled() {
        return !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
    }

    private DialogResultCallback getCallback() {
        // Moves the work off whatever thread the provider calls back on, so onUserAnswer runs on
        // the shared executor.
        return result -> {
            log.debug("User response is: {}", result);
            // the answer is handled on the shared executor
            SharedScheduler.getExecutor().execute(() -> onUserAnswer(result));
        };
    }

    private void onUserAnswer(boolean userAgreed) {
        // The submitted timestamp is written only when the user agrees, but the message below is
        // sent for either answer.
        if (userAgreed) {
            PreferencesWrapper.getInstance().getPrefs().putLong("ide.redeploy-time-config.submitted", System.currentTimeMillis());
        }

        IdeMetricsInstance.getInstance().sendMessage(new MessageBuilder() {
            @Override
            public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
                ReportMessage message = new ReportMessage(MessageType.IdeTimePerRedeploy, sdkLicenseInfo);
                message.setTimestamp(MetricsUtil.toMixPanelTruncatedDateFormat(System.currentTimeMillis()));
                message.add("ide.redeploy-time-config.submitted", userAgreed);
                // Sends the redeploy time configured when the answer is handled, along with the
                // user's yes or no.
                message.add("redeploy-duration-seconds", JRebelConfiguration.getDefault().avgRedeployTime().getValue());
                message.add("ide-plugin-version", JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion());
                return message;
            }
        });
    }

    private static boolean isUsingCustomRedeployTime() {
        Option<Integer> option = JRebelConfiguration.getDefault().avgRedeployTime();
        // Any value that differs from the option's default counts as custom and stops the dialog
        // from showing.
        return !option.getValue().equals(option.getDefaultValue());
    }

    private static LongPreference getDialogSeenPreference() {
        // Defaults to 0 when absent, but tryShowDialog uses isPresent rather than the value to
        // decide whether the dialog was seen.
        return PreferencesWrapper.getInstance().getLongPref("ide.redeploy-time-config.shown", 0L);
    }

    public interface DialogResultProvider {
        void openDialog(DialogResultCallback callback);
    }

    public interface DialogResultCallback {
        void onResult(boolean result);
    }
}
