package com.talnolio.javarebel.idea.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.facet.ui.FacetEditorTab;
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
import java.util.Calendar;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.Screens;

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
  void facetTabShowsTheSavedSettingsUnmodified() throws Exception {
    Project project = IdeaHost.openProject("tab");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    FacetEditorTab tab = addFacet(module).getConfiguration().createEditorTabs(() -> module, null)[0];
    tab.reset();
    assertFalse(tab.isModified());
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

  /** The module of the remote agent's application, synced to it by the facet; returns its classes directory. */
  private static File remoteAgentsModule(Project project, Module module) throws Exception {
    JRebelFacetConfiguration conf = addFacet(module).getConfiguration();
    conf.setRemotingEnabled(true);
    conf.setSecure(false);
    conf.setUrl(RemotingFixture.remoteAgent().toString());
    RemoteXML.getInstance(module).generate();
    Main.perform("JRebel.GenerateRebelXml", project, module);
    File classes = new File(project.getBasePath(), "out/production/embedded-remoting-test");
    classes.mkdirs();
    return classes;
  }

  @Test
  void aRefusedSyncTellsItsReasonInIdeaLog() throws Exception {
    // no licence on this side, so the agent refuses the sync
    Project project = IdeaHost.openProject("embedded-remoting-test");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    File classes = remoteAgentsModule(project, module);
    Files.write(new File(classes, "A.class").toPath(), new byte[] {1});
    StringWriter log = new StringWriter();
    org.apache.log4j.Logger.getLogger("Intellij.Idea.JRebel.Logger").addAppender(new WriterAppender(new SimpleLayout(), log));
    Main.perform("JRebel.SyncModule", project, module);
    for (int i = 0; i < 100 && !log.toString().contains("Synchronization failed!"); i++) Thread.sleep(100);
    assertTrue(log.toString().contains("Synchronization failed! No valid license."), log.toString());
  }

  @Test
  void syncPastTheLicenceCheckLandsTheChangedClassOnTheRemoteAgent() throws Exception {
    Project project = IdeaHost.openProject("embedded-remoting-test");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    File classes = remoteAgentsModule(project, module);
    String changed = "idea sync " + System.nanoTime();
    RemotingFixture.write(classes, "idea/Synced.class", changed);
    File landed = new File("target/embedded-remoting/classes/idea/Synced.class");
    Screens.waitForLicensingStatus();
    LicensingStatus previous = Watcher.getLastLicensingStatus();
    Calendar nextYear = Calendar.getInstance();
    nextYear.add(Calendar.YEAR, 1);
    Watcher.gotSomeLicensingStatus(new LicensingStatus(new SDKLicenseInfoImpl.Builder().valid(true)
        .licenseType(LicenseType.ENTERPRISE).validUntil(nextYear).build()));
    try {
      Main.perform("JRebel.SynchronizeProject", project, module);
      for (int i = 0; i < 100 && !(landed.isFile() && changed.equals(new String(Files.readAllBytes(landed.toPath())))); i++) Thread.sleep(100);
    } finally {
      Watcher.gotSomeLicensingStatus(previous);
    }
    assertEquals(changed, new String(Files.readAllBytes(landed.toPath())));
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

  @Test
  void syncNeedsRemotingEnabledInTheFacet() throws Exception {
    Project project = IdeaHost.openProject("disabled");
    Module module = ModuleManager.getInstance(project).getModules()[0];
    JRebelFacetConfiguration conf = addFacet(module).getConfiguration();
    conf.setSecure(false);
    conf.setUrl("http://localhost:8080/app/");
    assertFalse(Main.perform("JRebel.SyncModule", project, module).isEnabled());
  }
}
