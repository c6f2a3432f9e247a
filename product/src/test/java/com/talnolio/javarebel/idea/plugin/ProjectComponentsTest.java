package com.talnolio.javarebel.idea.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.notifications.NotificationServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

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

  @Test
  void rebelXmlIsWrittenBeforeCompilationWhenTheFacetAsks() throws Exception {
    Project project = IdeaHost.openProject("web");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    FacetManager.getInstance(module).addFacet(FacetTypeRegistry.getInstance().findFacetType(JRebelFacet.ID), "JRebel", null);
    CompilerManager.getInstance(project).make(new CompileScope(module));
    File rebelXml = new File(project.getBasePath(), "out/production/web/rebel.xml");
    assertTrue(new String(Files.readAllBytes(rebelXml.toPath()), "UTF-8").contains("<dir name=\"" + rebelXml.getParent().replace(File.separatorChar, '/')));
  }
}
