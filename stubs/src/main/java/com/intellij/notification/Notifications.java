package com.intellij.notification;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Point;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for IntelliJ IDEA's Notifications: the notification bus. Each notification goes to the IDE log; those of a
 * group registered to show as balloons also show as a balloon on the project's frame (a sticky one stays), one of no
 * project on the visible frame.
 */
public interface Notifications {

  class Bus {
    private static final Logger LOG = Logger.getInstance("#com.intellij.notification.Notifications");
    private static final Map<String, NotificationDisplayType> groups = new ConcurrentHashMap<String, NotificationDisplayType>();

    public static void register(String groupId, NotificationDisplayType displayType) {
      groups.put(groupId, displayType);
    }

    public static void notify(final Notification notification, final Project project) {
      LOG.info(notification.getType() + " " + notification.getGroupId() + ": " + notification.getTitle() + " - " + notification.getContent());
      final NotificationDisplayType display = groups.containsKey(notification.getGroupId())
          ? groups.get(notification.getGroupId()) : NotificationDisplayType.BALLOON;
      if (display == NotificationDisplayType.NONE || display == NotificationDisplayType.TOOL_WINDOW) return;
      SwingUtilities.invokeLater(() -> {
        JFrame frame = project == null ? WindowManager.getInstance().findVisibleFrame() : WindowManager.getInstance().getFrame(project);
        if (frame == null) return;
        MessageType type = notification.getType() == NotificationType.ERROR ? MessageType.ERROR
            : notification.getType() == NotificationType.WARNING ? MessageType.WARNING : MessageType.INFO;
        Balloon balloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
            "<html><b>" + notification.getTitle() + "</b><br>" + notification.getContent() + "</html>", notification.getIcon(),
            type.getPopupBackground(), e -> {
              if (notification.getListener() != null) notification.getListener().hyperlinkUpdate(notification, e);
            }).setFadeoutTime(display == NotificationDisplayType.STICKY_BALLOON ? 0 : 10000).createBalloon();
        balloon.show(new RelativePoint(frame.getRootPane(), new Point(frame.getRootPane().getWidth(), frame.getRootPane().getHeight())),
            Balloon.Position.atLeft);
      });
    }
  }
}
