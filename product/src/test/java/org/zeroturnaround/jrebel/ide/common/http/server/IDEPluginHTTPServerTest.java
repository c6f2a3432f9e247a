package org.zeroturnaround.jrebel.ide.common.http.server;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Request;
import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.handler.AbstractHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationProtocol;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationRequestHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;

class IDEPluginHTTPServerTest {

  @Test
  void agentPostsBecomeNotificationsAndUnknownOnesAreIgnored() throws Exception {
    BlockingQueue<Notification> shown = new LinkedBlockingQueue<>();
    UserNotifications.getInstance().addUserNotificationRenderer((source, notification) -> shown.add(notification));
    CountDownLatch started = new CountDownLatch(1);
    GlobalNotificationsHandler.getInstance().addListener(new NotificationListener() {
      public IDENotifications.IDENotificationType type() {
        return IDENotifications.IDENotificationType.STARTED_CALLBACK;
      }

      public void run() {
        started.countDown();
      }
    });
    RequestHandler requestHandler = new NotificationRequestHandler(new NotificationProtocol("test"));
    IDEPluginHTTPServer server = new IDEPluginHTTPServer("test%1", new AbstractHandler() {
      public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
        baseRequest.setHandled(requestHandler.handle(target, request, response));
      }
    });
    server.start();
    try {
      String url = server.getNotificationUrl();
      assertTrue(url.startsWith("http://localhost:"));
      assertEquals(200, get(url + "/?type=noSuchType&message=hidden"));
      assertEquals(200, get(url + "/?type=update&level=WARN&title=Update&message=Agent+2+is+out"));
      assertEquals(200, get(url + "/?type=startedCallback"));
      assertEquals(404, get(url + "/other?message=x"));

      Notification notification = shown.poll(10, TimeUnit.SECONDS);
      assertEquals(Level.WARNING, notification.getLevel());
      assertTrue(notification.getMessage(true).contains("Agent 2 is out"));
      assertEquals("test", notification.getProperty(NotificationProtocol.KEY_NOTIFICATION_SERVER_ID));
      assertTrue(started.await(10, TimeUnit.SECONDS));
      assertNull(shown.poll(300, TimeUnit.MILLISECONDS));
    } finally {
      server.stop();
    }
  }

  private static int get(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    return connection.getResponseCode();
  }
}
