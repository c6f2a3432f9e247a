/*
 * Routes incoming notification messages for one server through a fixed chain of handlers and stops
 * at the first one that reports it handled the message. Each protocol instance creates its own
 * handlers, except for the shared global handler, and passes its server id along with every
 * message.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.LeaseUpdateFailureHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.NewStableAgentAvailableHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.NotificationHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.PreferencesTimestampHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.RebelXmlProblemHander;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.ReloadCallbackHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.ReloadProblemHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.TerminalNotificationHandler;

class NotificationProtocol {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationProtocol.class);

  /**
   * Order matters because dispatch stops at the first handler that returns true, so handlers
   * earlier in the list take priority over later ones.
   */
  private final List<NotificationHandler> handlerList = Arrays.asList(
    new PreferencesTimestampHandler(),
    GlobalNotificationsHandler.getInstance(),
    new NewStableAgentAvailableHandler(),
    new RebelXmlProblemHander(),
    new ReloadCallbackHandler(),
    new ReloadProblemHandler(),
    new LeaseUpdateFailureHandler(),
    new TerminalNotificationHandler()
  );
  private final String serverId;

  NotificationProtocol(String serverId) {
    this.serverId = serverId;
  }

  /**
   * Passes the message to the handlers in order until one of them handles it.
   */
  void send(@Nullable NotificationMessage ideMessage) {
    log.debug("Got message: {}", ideMessage);

    // Null messages are logged, then dropped before any handler sees them.
    if (ideMessage == null) return;


    // If no handler returns true, the message is dropped without further action.
    for(NotificationHandler handler : handlerList) {
      if (handler.handle(ideMessage, serverId)) {
        break;
      }
    }
  }
}
