/*
 * Stand-in for the JRebel agent's registry of remoting applications (the maker's agent can't be had). It is compiled
 * with the unit (not in the stubs jar) because it implements the SDK's RemotingManager, RemotingApp and Transaction
 * (004_org); RemotingManagerFactory creates it by name. An application is a rebel-remote.xml on the system class path
 * (<rebel-remote><id>..</id></rebel-remote>); a committed transaction writes the IDE's files into the first class path
 * directory and the first web directory (taken as the root link) of the rebel.xml beside it.
 */
package com.talnolio.javarebel.remoting;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingManager;
import org.zeroturnaround.javarebel.remoting.Transaction;

public class RemotingManagerImpl implements RemotingManager {

  private static final Logger log = LoggerFactory.getLogger("Remoting");

  private final Map<String, App> apps = new ConcurrentHashMap<String, App>();
  private final Set<String> developerGuids = ConcurrentHashMap.newKeySet();

  public RemotingApp find(String projectId) {
    for (App app : apps()) {
      if (app.id.equals(projectId)) return app;
    }
    return null;
  }

  public RemotingApp findByHash(String projectHash) {
    for (App app : apps()) {
      if (app.getRemotingHash().equalsIgnoreCase(projectHash)) return app;
    }
    return null;
  }

  public File getCacheRootDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "rebel-remoting");
  }

  public void registerDeveloperGuid(String developerGuid) {
    developerGuids.add(developerGuid);
  }

  public Set<String> getDeveloperGuids() {
    return Collections.unmodifiableSet(developerGuids);
  }

  private Iterable<App> apps() {
    try {
      for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("rebel-remote.xml"))) {
        if (!apps.containsKey(url.toString())) {
          String id = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString())
              .getElementsByTagName("id").item(0).getTextContent().trim();
          String s = url.toString();
          File archive = new File(URI.create(s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.lastIndexOf('/'))));
          apps.put(s, new App(id, archive));
          log.info("Remoting application {} in {}", id, archive);
        }
      }
    } catch (Exception e) {
      log.error("Can't read rebel-remote.xml", e);
    }
    return apps.values();
  }

  static class App implements RemotingApp {
    final String id;
    final File[] dirs; // class path, web
    private final String deploymentId = UUID.randomUUID().toString();
    private final Map<String, Tx> transactions = new ConcurrentHashMap<String, Tx>();

    App(String id, File archive) {
      this.id = id;
      RebelSource[] cp = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archive);
      RebelSource[] web = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(archive);
      dirs = new File[] { cp.length > 0 ? cp[0].getDir() : null, web.length > 0 ? web[0].getDir() : null };
    }

    public String getRemotingId() {
      return id;
    }

    public String getRemotingHash() {
      try {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(id.getBytes(StandardCharsets.UTF_8)));
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }

    public Transaction beginTransaction(String port, String contextPath) {
      Tx tx = new Tx(this);
      transactions.put(tx.id, tx);
      return tx;
    }

    public Transaction getTransaction(String port) {
      return port == null ? null : transactions.get(port);
    }

    public byte[] getPublicKey() {
      return null;
    }

    public String getDeploymentId() {
      return deploymentId;
    }

    public RebelServletContext getServletContextForBlocking() {
      return null;
    }

    /** The files the server has, as "md5 path" lines: the class path ones, an empty line, the web ones. */
    byte[] listFiles() throws IOException {
      StringBuilder list = new StringBuilder();
      for (int i = 0; i < dirs.length; i++) {
        File dir = dirs[i];
        if (dir != null && dir.isDirectory()) {
          Path root = dir.toPath();
          try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
              list.append(HexFormat.of().formatHex(md5(Files.readAllBytes(f)))).append(' ')
                  .append(root.relativize(f).toString().replace(File.separatorChar, '/')).append('\n');
            }
          }
        }
        list.append(i == 0 ? "\n" : "");
      }
      return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] md5(byte[] data) {
      try {
        return MessageDigest.getInstance("MD5").digest(data);
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** A staged file: its content is null when it is deleted. */
  record Change(String path, String resType, byte[] content) {
  }

  static class Tx implements Transaction {
    final String id = UUID.randomUUID().toString();
    private final App app;
    private final Map<String, Change> staged = new LinkedHashMap<String, Change>();

    Tx(App app) {
      this.app = app;
    }

    public String getId() {
      return id;
    }

    public synchronized void stage(String path, String resType, byte[] content) {
      staged.put(resType + ":" + path, new Change(path, resType, content));
    }

    public synchronized void commit() throws IOException {
      app.transactions.remove(id);
      for (Change change : staged.values()) {
        File dir = app.dirs["web".equals(change.resType) ? 1 : 0];
        if (dir == null || change.path == null || change.path.contains("..")) {
          throw new IOException("Can't save " + change.resType + " file " + change.path);
        }
        Path target = new File(dir, change.path).toPath();
        if (change.content == null) {
          Files.deleteIfExists(target);
        } else {
          Files.createDirectories(target.getParent());
          Files.write(target, change.content);
        }
        log.info("Remoting {} {}", change.content == null ? "deleted" : "saved", target);
      }
    }

    public synchronized void rollback() {
      app.transactions.remove(id);
      staged.clear();
    }
  }
}
