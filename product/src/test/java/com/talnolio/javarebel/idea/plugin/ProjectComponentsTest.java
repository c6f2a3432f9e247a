package com.talnolio.javarebel.idea.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.notifications.NotificationServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

class ProjectComponentsTest {

  @Test
  void notificationServerTurnsTheAgentsPostIntoABalloon() throws Exception {
    Project project = IdeaHost.openProject("web");
    NotificationServer server = project.getComponent(NotificationServer.class);
    for (int i = 0; i < 50 && server.getPort() == 0; i++) Thread.sleep(100);
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort()).openConnection();
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write("title=JRebel&message=Class+Foo+reloaded".getBytes("UTF-8"));
    }
    c.getResponseCode();
    assertTrue(IdeaHost.balloonShown("JRebel: Class Foo reloaded"));
  }
}
