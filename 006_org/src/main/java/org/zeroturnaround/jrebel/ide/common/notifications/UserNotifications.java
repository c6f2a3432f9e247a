package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

/**
 * Queues the notifications JRebel wants the user to see and hands each, when its delay is over and its condition
 * still holds, to the renderers the IDE plug-in added; a recurring one is queued again.
 */
public class UserNotifications {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(UserNotifications.class);
  private static final UserNotifications instance = new UserNotifications();

  private final DelayQueue<Notification> queue = new DelayQueue<Notification>();
  private final List<UserNotificationRenderer> renderers = new CopyOnWriteArrayList<UserNotificationRenderer>();
  private final List<Notification> shown = new CopyOnWriteArrayList<Notification>();
  private Thread dispatcher;

  public static UserNotifications getInstance() {
    return instance;
  }

  public Notification.Builder startNotification(Repeat repeat, Area area, Level level) {
    return Notification.makeBuilder(this, repeat, area, level);
  }

  public void addUserNotificationRenderer(UserNotificationRenderer renderer) {
    renderers.add(renderer);
  }

  /** The listener of a link in a notification that was shown, {@code null} if none. */
  public NotificationLinkListener getLinkClickListener(String link) {
    for (Notification notification : shown) {
      NotificationLinkListener listener = notification.getLinkListenerMap().get(link);
      if (listener != null) {
        return listener;
      }
    }
    return null;
  }

  MessageProducer getDefaultMessageProducer() {
    return null;
  }

  synchronized void addNotification(Notification notification) {
    queue.add(notification);
    if (dispatcher == null) {
      dispatcher = new Thread(this::dispatch, "JRebel-UserNotifications");
      dispatcher.setDaemon(true);
      dispatcher.start();
    }
  }

  private void dispatch() {
    while (true) {
      try {
        show(queue.take());
      } catch (InterruptedException e) {
        return;
      } catch (RuntimeException e) {
        log.error("Failed to show a notification", e);
      }
    }
  }

  void show(Notification notification) {
    UserNotificationCondition condition = notification.getCondition();
    if (condition != null && !condition.isNotificationValid(this, notification)) {
      return;
    }
    if (renderers.isEmpty()) {
      log.info("Notification with no renderer: {}", notification.getMessage(true));
    }
    for (UserNotificationRenderer renderer : renderers) {
      renderer.render(this, notification);
    }
    notification.incShowCounter();
    shown.add(notification);
    for (UserNotificationEventListener listener : notification.getStateListeners()) {
      listener.onNotificationEvent(NotificationEvent.SHOWN, this, notification);
    }
    if (notification.getRepeat() == Repeat.RECURRING) {
      notification.restoreDelayTime();
      queue.add(notification);
    }
  }
}
