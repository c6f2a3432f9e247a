/*
 * Builds an IDE-notifications report message from the current blocked-notification metrics, and
 * limits sending it to once every seven days. `trySend` reads a stored long preference holding the
 * time of the last successful send, which defaults to 0 so the first call goes through. If at
 * least seven days have passed, it gives a new builder and one interceptor to the shared metrics
 * instance. The interceptor writes the new time only after a successful send, so a failed send
 * leaves the old value and a later call tries again.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;

public class IdeNotificationsMessageBuilder implements MessageBuilder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeNotificationsMessageBuilder.class);

  /**
   * Converted with `TimeUnit.DAYS` to 604,800,000 ms for the check in `trySend`.
   */
  private static final int IDE_NOTIFICATIONS_DAYS_UNTIL_RESEND = 7;

  private static final String PREF_IDE_NOTIFICATIONS_LAST_SENT = "ide.notifications-event.last-send-time";


  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    ReportMessage message = new ReportMessage(MessageType.IdeNotifications, sdkLicenseInfo);

    // Each entry is copied into the message as its own key/value pair; an empty map gives a
    // message with only its type and license info.
    for (Map.Entry<String, Object> metric : NotificationPermissions.getBlockedNotificationMetrics().entrySet()) {
      message.add(metric.getKey(), metric.getValue());
    }

    return message;
  }

  public static boolean trySend() {

    final LongPreference lastSent = PreferencesWrapper.getInstance().getLongPref(PREF_IDE_NOTIFICATIONS_LAST_SENT, 0L);

    // Example: if the last send was at T, a call at T plus 6 days returns false and sends nothing,
    // while a call at exactly T plus 7 days passes because the check uses >=. A clock set before T
    // makes the difference negative, so nothing is sent.
    if ((System.currentTimeMillis() - lastSent.getValue()) >= TimeUnit.DAYS.toMillis(IDE_NOTIFICATIONS_DAYS_UNTIL_RESEND)) {

      MessageInterceptor interceptor = new AroundInterceptor() {
        @Override
        protected void afterSending(ReportMessage reportMessage) {
          log.debug("successfully sent message");
          // The stored time moves forward only in this after-sending hook, so a send that never
          // completes does not start a new seven-day wait.
          lastSent.setValue(System.currentTimeMillis());
        }

        @Override
        protected void onFailure(ReportMessage reportMessage, Exception e) {
          log.debug("Failed to send message", e);
        }
      };

      IdeMetricsInstance.getInstance().sendMessage(new IdeNotificationsMessageBuilder(), Collections.singletonList(interceptor));
      // True only means the message was handed to `sendMessage`; whether it succeeded is known
      // only through the interceptor callbacks.
      return true;
    }

    return false;
  }

}
