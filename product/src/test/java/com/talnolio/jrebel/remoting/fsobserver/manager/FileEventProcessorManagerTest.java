package com.talnolio.jrebel.remoting.fsobserver.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FileWatcher;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fsnotifier.FsNotifier;

public class FileEventProcessorManagerTest {

  @TempDir
  File dir;

  /** The file watcher program in the dir: the fsnotifier stand-in. */
  public static File fsnotifier(File dir) throws Exception {
    File script = new File(dir, "fsnotifier");
    String classes = new File(FsNotifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Files.write(script.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '" + classes + "' "
        + FsNotifier.class.getName() + "\n").getBytes());
    script.setExecutable(true);
    return script;
  }

  @Test
  void collectsTheChangedFilesOfAModule() throws Exception {
    System.setProperty(FileWatcher.EXECUTABLE_PROPERTY, fsnotifier(dir).getPath());

    File classesDir = new File(dir, "shop/target/classes");
    classesDir.mkdirs();
    Configuration conf = new ConfigurationBuilder(new RebelXmlSource("<application><classpath><dir name=\"" + classesDir + "\"/></classpath></application>"),
        new RebelRemoteXmlSource("<rebel-remote><id>shop</id></rebel-remote>"), new File(dir, "shop"), dir).build();
    RemotingContext context = new RemotingContext();
    BaseRemoteModule module = new BaseRemoteModule() {
      public String getName() { return "shop"; }
      public RemotingContext getContext() { return context; }
      public Configuration getConf() { return conf; }
      public com.talnolio.jrebel.ide.common.IdeModule getIdeModule() { return null; }
      public boolean getDeleteFilesOnSync() { return true; }
    };
    FileEventProcessorManager<String> manager = new FileEventProcessorManager<String>() {
      protected FileEventProcessor createFileEventProcessor(String project) {
        return new FileEventProcessor() {
          protected BaseRemoteModule getRemotingProject() { return module; }
          protected String getProjectName() { return project; }
          protected File getProjectRoot() { return new File(dir, project); }
          protected void runAsync(String name, Runnable runnable) { runnable.run(); }
          protected void scheduleSync(String taskName, BaseRemoteModule remotingProject, SyncOperationSettings settings) {
            throw new AssertionError("no licence: nothing may be synced");
          }
          protected void executeInUI(Runnable runnable) { runnable.run(); }
          protected boolean isSyncOnBuild() { return false; }
        };
      }

      protected String getName(String project) {
        return project;
      }
    };
    manager.createProcessor("shop");
    Thread.sleep(1500); // the watcher starts

    File cart = new File(classesDir, "com/shop/Cart.class");
    cart.getParentFile().mkdirs();
    Files.write(cart.toPath(), "cart".getBytes());
    List<ActionPair> changes = Collections.emptyList();
    for (int i = 0; i < 100 && changes.isEmpty(); i++) {
      Thread.sleep(100);
      changes = manager.getFileEventProcessor("shop").getActionListPendingChanges();
    }
    assertEquals(1, changes.size());
    assertEquals(cart, changes.get(0).getFile());
    assertEquals(OpType.fileAdded, changes.get(0).getOpType());

    manager.syncChanges(context, Collections.singletonList("shop")); // refused without a licence
    assertTrue(module.getFilesForSync().isEmpty());
    manager.dispose("shop");
  }
}
