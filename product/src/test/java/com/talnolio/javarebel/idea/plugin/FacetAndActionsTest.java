package com.talnolio.javarebel.idea.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.idea.Main;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.RemotingFixture;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.HexUtil;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class FacetAndActionsTest {

  private static JRebelFacet addFacet(Module module) {
    return FacetManager.getInstance(module).addFacet(FacetTypeRegistry.getInstance().findFacetType(JRebelFacet.ID), "JRebel", null);
  }

  @Test
  void facetKeepsItsRemotingSettingsAndGeneratesRebelRemoteXml() throws Exception {
    Project project = IdeaHost.openProject("remote");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    JRebelFacetConfiguration conf = addFacet(module).getConfiguration();
    RSAHelper.KeyPair keys = RSAHelper.generateKeyPair();
    conf.setRemotingEnabled(true);
    conf.setUrl("http://localhost:8080/app/");
    conf.setPrivateKey(HexUtil.toHex(keys.getPrivate()));
    conf.setPublicKey(HexUtil.toHex(keys.getPublic()));
    RemoteXML.getInstance(module).generate();
    String remoteXml = new String(Files.readAllBytes(RemoteXML.getInstance(module).getFile().toPath()), "UTF-8");
    assertTrue(remoteXml.contains("remote"), remoteXml);

    ProjectManager.getInstance().closeProject(project);
    project = ProjectManager.getInstance().loadAndOpenProject(project.getBasePath());
    JRebelFacet facet = JRebelFacet.getInstance(ModuleManager.getInstance(project).getModules()[0]);
    assertEquals("http://localhost:8080/app/", facet.getConfiguration().getUrl());
    assertTrue(facet.isReadyToRemote());
  }

  @Test
  void rebelXmlIsWrittenBeforeCompilationWhenTheFacetAsks() throws Exception {
    Project project = IdeaHost.openProject("web");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    addFacet(module);
    CompilerManager.getInstance(project).make(new CompileScope(module));
    File rebelXml = new File(project.getBasePath(), "out/production/web/rebel.xml");
    assertTrue(new String(Files.readAllBytes(rebelXml.toPath()), "UTF-8").contains("<dir name=\"" + rebelXml.getParent().replace(File.separatorChar, '/')));
  }

  @Test
  void generateRebelXmlActionWritesItToTheSourceRoot() throws Exception {
    Project project = IdeaHost.openProject("lib");
    Presentation p = Main.perform("JRebel.GenerateRebelXml", project, ModuleManager.getInstance(project).getModules()[0]);
    assertEquals("Generate rebel.xml", p.getText());
    assertTrue(new File(project.getBasePath(), "lib/src/main/java/rebel.xml").isFile());
  }

  @Test
  void aRefusedSyncTellsItsReasonInIdeaLog() throws Exception {
    // the module of the remote agent's application; no licence on this side, so the agent refuses the sync
    Project project = IdeaHost.openProject("embedded-remoting-test");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    JRebelFacetConfiguration conf = addFacet(module).getConfiguration();
    conf.setRemotingEnabled(true);
    conf.setSecure(false);
    conf.setUrl(RemotingFixture.remoteAgent().toString());
    RemoteXML.getInstance(module).generate();
    Main.perform("JRebel.GenerateRebelXml", project, module);
    File classes = new File(project.getBasePath(), "out/production/embedded-remoting-test");
    classes.mkdirs();
    Files.write(new File(classes, "A.class").toPath(), new byte[] {1});
    StringWriter log = new StringWriter();
    org.apache.log4j.Logger.getLogger("Intellij.Idea.JRebel.Logger").addAppender(new WriterAppender(new SimpleLayout(), log));
    Main.perform("JRebel.SyncModule", project, module);
    for (int i = 0; i < 100 && !log.toString().contains("No valid license"); i++) Thread.sleep(100);
    assertTrue(log.toString().contains("Error: No valid license on IDE (client) side"), log.toString());
  }

  @Test
  void syncNeedsTheRemotingUrlOfTheFacet() throws Exception {
    Project project = IdeaHost.openProject("nourl");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    addFacet(module).getConfiguration().setRemotingEnabled(true);
    Presentation p = Main.perform("JRebel.SyncModule", project, module);
    assertTrue(p.isVisible());
    assertFalse(p.isEnabled());
  }
}
