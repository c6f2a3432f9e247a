/*
 * Sends a parsed notification message down a fixed chain of handlers, passing each one the server
 * id given at construction. Handlers are tried in list order, and the first whose handle returns
 * true ends the dispatch, so the order decides precedence. If no handler accepts the message, it
 * is dropped without further action.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.BuildInfoLoggingHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.LeaseUpdateFailureHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.NewStableAgentAvailableHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.NotificationHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.PreferencesTimestampHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.RebelXmlProblemHander;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.ReloadCallbackHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.ReloadProblemHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.TerminalNotificationHandler;

/**
 * Helper class to forward notifications
 */
public class NotificationProtocol {

    public static final String KEY_NOTIFICATION_SERVER_ID = "notificationServerId";

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationProtocol.class);

    /**
     * Order matters here: a message that PreferencesTimestampHandler accepts never reaches any
     * later handler. GlobalNotificationsHandler is obtained through getInstance, while the others
     * are created for each protocol instance.
     */
    private final List<NotificationHandler> handlerList = Arrays.asList(
            new PreferencesTimestampHandler(),
            GlobalNotificationsHandler.getInstance(),
            new NewStableAgentAvailableHandler(),
            new BuildInfoLoggingHandler(),
            new RebelXmlProblemHander(),
            new ReloadCallbackHandler(),
            new ReloadProblemHandler(),
            new LeaseUpdateFailureHandler(),
            new TerminalNotificationHandler()
    );
    private final String serverId;

    public NotificationProtocol(String serverId) {
        this.serverId = serverId;
    }

    public void send(@Nullable NotificationMessage ideMessage) {
        // Logs before the null check, so null messages, such as the parser returns for all-empty
        // requests, still show in debug output.
        log.debug("Got message: {}", ideMessage);
        if (ideMessage == null) {
            return;
        }
        for (NotificationHandler handler : handlerList) {
            if (handler.handle(ideMessage, serverId)) {
                return;
            }
        }
    }
}
