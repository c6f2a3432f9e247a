package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.remoting.embedded.EmbeddedRemotingPlugin;

/**
 * An IDE with one module whose rebel.xml maps a local classes dir and web dir, as a plug-in sets it up; and the remote
 * agent it syncs to: the embedded remoting plug-in's endpoint with the agent's remoting behind it.
 */
public class RemotingFixture {

  /** The application on the remote agent (src/test/resources/rebel-remote.xml) and its directories. */
  static final String REMOTE_ID = "embedded-remoting-test";
  static final File SERVER_CLASSES = new File("target/embedded-remoting/classes");
  static final File SERVER_WEB = new File("target/embedded-remoting/web");

  /** The plug-in starts once a JVM; a test of the plug-in may have started it. */
  public static synchronized URI remoteAgent() throws IOException {
    if (System.getProperty(EmbeddedRemotingPlugin.REMOTING_PORT) == null) {
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        System.setProperty(EmbeddedRemotingPlugin.REMOTING_PORT, String.valueOf(socket.getLocalPort()));
      }
      System.setProperty(EmbeddedRemotingPlugin.REMOTING_HOST, "127.0.0.1");
      new EmbeddedRemotingPlugin();
    }
    return URI.create("http://127.0.0.1:" + System.getProperty(EmbeddedRemotingPlugin.REMOTING_PORT) + "/");
  }

  static class MemoryStorage extends IdeStorage {
    final Map<String, String> values = new HashMap<>();

    @Override
    public String getString(String key) {
      return values.get(key);
    }

    @Override
    public void setString(String key, String value) {
      values.put(key, value);
    }
  }

  static class Ide extends IdeInstance {
    final List<IdeModule> modules = new ArrayList<>();

    Ide() {
      super(new MemoryStorage());
    }

    @Override
    public List<IdeModule> getModules() {
      return modules;
    }
  }

  static class Module extends IdeModule {
    final IdeStorage storage = new MemoryStorage();
    final String name;

    Module(String name) {
      this.name = name;
    }

    @Override
    public IdeStorage storage() {
      return storage;
    }

    @Override
    public boolean isJRebelEnabled() {
      return true;
    }

    @Override
    public boolean isRemoteServerSupportEnabled() {
      return true;
    }

    @Override
    public void disableRemoteServerSupport() {
    }

    @Override
    public String getName() {
      return name;
    }
  }

  static class RemoteModule extends BaseRemoteModule {
    final RemotingContext context;
    final Module ideModule;
    final Configuration conf;

    RemoteModule(RemotingContext context, Module ideModule, Configuration conf) {
      this.context = context;
      this.ideModule = ideModule;
      this.conf = conf;
    }

    @Override
    public String getName() {
      return ideModule.getName();
    }

    @Override
    public RemotingContext getContext() {
      return context;
    }

    @Override
    public Configuration getConf() {
      return conf;
    }

    @Override
    public IdeModule getIdeModule() {
      return ideModule;
    }

    @Override
    public boolean getDeleteFilesOnSync() {
      return true;
    }
  }

  final File project;
  final File classes;
  final File web;
  final Ide ide = new Ide();
  final Module module;

  RemotingFixture(File dir, String name) throws IOException {
    project = new File(dir, name);
    classes = new File(project, "target/classes");
    web = new File(project, "src/main/webapp");
    classes.mkdirs();
    web.mkdirs();
    module = new Module(name);
    ide.modules.add(module);
    IdeInstance.setInstance(ide);
  }

  /** The module's files are under shop/: the others on the server are not its own. */
  Configuration configuration(String remoteId) {
    String rebelXml = "<application><classpath><dir name=\"${rebel.workspace.path}/" + project.getName() + "/target/classes\">"
        + "<include name=\"shop/**\"/></dir></classpath><web><link target=\"/\"><dir name=\"" + web.getAbsolutePath() + "\">"
        + "<include name=\"shop/**\"/></dir></link></web></application>";
    return new ConfigurationBuilder(new RebelXmlSource(rebelXml), new RebelRemoteXmlSource("<rebel-remote><id>" + remoteId + "</id></rebel-remote>"),
        project, project.getParentFile()).build();
  }

  public static File write(File dir, String path, String content) throws IOException {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes());
    return f;
  }
}
