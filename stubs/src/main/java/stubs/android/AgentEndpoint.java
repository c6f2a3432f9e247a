package stubs.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.dongliu.apk.parser.parser.BinaryXmlParser;
import net.dongliu.apk.parser.parser.XmlTranslator;
import net.dongliu.apk.parser.struct.resource.ResourceTable;

/**
 * Stand-in for the JRebel agent in the app on an Android device (not in the sources): the HTTP API the service calls
 * through the forwarded port. It answers init and ping, takes uploaded bundles (upload, then load commits the uploads of
 * its transaction; reload takes a reload bundle) and hands them to the device runtime (com.talnolio.jrebel.android.runtime)
 * as the app does: their classes (the dx stand-in's dex holds them as a zip) go into the app's class loader, their reload
 * metadata to ClassInfoRegistryClient, and each changed class is reloaded. An eval runs CLASS.METHOD() of the app (static,
 * or on a new instance); it runs no tests. It logs the bundles loaded (getLog). Its init tells the versions that the
 * installed APK's manifest holds (the agent's and the app's), or those it was given when it has no device folder.
 * A prepare-restart transaction is kept for the app's next start, which the stand-in does not make; the load of a service's
 * start restarts the app: its classes go into a new class loader.
 * Start: {@code java -cp "stubs.jar:product/target/lib/*" stubs.android.AgentEndpoint <port> <applicationId> [deviceDir]}, with the
 * --add-opens that jr-android.jar's manifest has (the runtime's FST serializer needs them); with the device folder of the adb stand-in it registers there, so that adb's
 * {@code am startservice} reports its port.
 */
public final class AgentEndpoint {
  public final HttpServer server;
  public final String applicationId;
  public volatile String agentVersion;
  public volatile String applicationVersion;
  private volatile Path deviceDir;
  /** The bundles received, as "label (bytes)", in order; a load moves the uploads of its transaction here. */
  public final List<String> loaded = new ArrayList<>();
  /** The uploads of each transaction not committed yet: label and bundle. */
  private final Map<String, List<Map.Entry<String, byte[]>>> pending = new HashMap<>();
  private App app = new App();

  public AgentEndpoint(int port, String applicationId) throws IOException {
    this.applicationId = applicationId;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      serve(exchange);
    } catch (Exception | LinkageError e) {
      send(exchange, 500, String.valueOf(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private void serve(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath().substring(1);
    String query = exchange.getRequestURI().getQuery();
    byte[] body = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
    String answer;
    switch (path) {
      case "ping":
        answer = "pong";
        break;
      case "init":
        String[] versions = deviceDir == null ? new String[] {agentVersion, applicationVersion} : installedVersions();
        answer = "{\"productName\":\"JRebel for Android\",\"agentVersion\":" + quote(versions[0]) + ",\"applicationVersion\":"
            + quote(versions[1]) + ",\"applicationId\":\"" + applicationId + "\",\"pid\":" + ProcessHandle.current().pid() + ",\"errorReportPath\":\"/data/local/tmp/jrebel-" + applicationId + ".error\"}";
        break;
      case "upload":
        pending.computeIfAbsent(param(query, "transaction"), t -> new ArrayList<>()).add(Map.entry(param(query, "label"), body));
        answer = "OK";
        break;
      case "load":
        String transaction = String.valueOf(param(query, "transaction"));
        List<Map.Entry<String, byte[]>> uploads = pending.getOrDefault(transaction, List.of());
        pending.remove(transaction);
        boolean start = !transaction.startsWith("prepare-restart");
        if (start) {
          app = new App();
        }
        for (Map.Entry<String, byte[]> upload : uploads) {
          loaded.add(upload.getKey() + " (" + upload.getValue().length + " bytes)");
          if (start) {
            app.apply(upload.getValue());
          }
        }
        answer = "{\"otherTime\":0,\"loaded\":" + uploads.size() + "}";
        break;
      case "reload":
        loaded.add("reload (" + body.length + " bytes)");
        answer = "{\"message\":" + quote("Reloaded " + String.join(", ", app.apply(body)) + ".") + ",\"duration\":0}";
        break;
      case "eval":
        String script = new String(body, StandardCharsets.UTF_8).replaceAll("(?s).*\"script\"\\s*:\\s*\"((\\\\.|[^\"\\\\])*)\".*", "$1");
        answer = "{\"result\":" + quote(app.eval(script)) + "}";
        break;
      case "test":
        send(exchange, 501, "The agent stand-in runs no tests.".getBytes(StandardCharsets.UTF_8));
        return;
      case "getLog":
        // the agent's log: a line for each bundle loaded, after the line the service read last
        int last = loaded.indexOf(param(query, "last-line"));
        answer = String.join("\n", loaded.subList(last + 1, loaded.size()));
        break;
      case "stopBanner":
        answer = "";
        break;
      default:
        send(exchange, 404, ("The agent stand-in does not serve " + path).getBytes(StandardCharsets.UTF_8));
        return;
    }
    send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
  }

  /** Tells the adb stand-in's device that the app's agent listens on this port. */
  public void register(Path deviceDir) throws IOException {
    Files.createDirectories(deviceDir.resolve("agents"));
    Files.writeString(deviceDir.resolve("agents").resolve(applicationId), String.valueOf(port()));
    this.deviceDir = deviceDir;
  }

  /** The agent's and the app's versions in the manifest of the APK installed on the device (none when it is not installed). */
  private String[] installedVersions() throws IOException {
    Path apk = deviceDir.resolve("packages").resolve(applicationId);
    if (!Files.exists(apk)) {
      return new String[2];
    }
    XmlTranslator manifest = new XmlTranslator();
    try (ZipFile zip = new ZipFile(apk.toFile())) {
      BinaryXmlParser parser = new BinaryXmlParser(ByteBuffer.wrap(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes()),
          new ResourceTable());
      parser.setXmlStreamer(manifest);
      parser.parse();
    }
    return new String[] {metaData(manifest.getXml(), "version"), metaData(manifest.getXml(), "applicationVersion")};
  }

  /** The file of a multipart post (the service posts each bundle as its part "file"), else the body. */
  private static byte[] filePart(String contentType, byte[] body) {
    if (contentType == null || !contentType.contains("boundary=")) {
      return body;
    }
    String text = new String(body, StandardCharsets.ISO_8859_1);
    int start = text.indexOf("\r\n\r\n") + 4;
    return Arrays.copyOfRange(body, start, text.indexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9), start));
  }

  private static String metaData(String manifest, String name) {
    Matcher value = Pattern.compile("name=\"com\\.talnolio\\.jrebel\\.android\\." + name + "\" android:value=\"([^\"]*)\"").matcher(manifest);
    return value.find() ? value.group(1) : null;
  }

  private static String quote(String value) {
    return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /** The app as the device runs it: the classes of the bundles it took, run with the device runtime. */
  static final class App extends ClassLoader {
    private final Map<String, byte[]> classes = new ConcurrentHashMap<>();

    App() {
      super(AgentEndpoint.class.getClassLoader());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      byte[] bytes = classes.get(name);
      if (bytes == null) {
        throw new ClassNotFoundException(name);
      }
      // the device's VM checks no Java stack map frames: the JVM verifies the classes as Java 6 ones, by type inference
      bytes = bytes.clone();
      bytes[6] = 0;
      bytes[7] = (byte) Math.min(bytes[7], 50);
      return defineClass(name, bytes, 0, bytes.length);
    }

    /** Takes a bundle's classes and its reload metadata (ReloadMetadata.read, ClassInfoRegistryClient.update); gives the classes reloaded. */
    List<String> apply(byte[] bundle) throws Exception {
      byte[] metadata = null;
      List<String> added = new ArrayList<>();
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
          if (entry.getName().equals("metadata")) {
            metadata = zip.readAllBytes();
          } else if (entry.getName().endsWith(".dex")) {
            byte[] dex = zip.readAllBytes();
            try (ZipInputStream dexed = new ZipInputStream(new ByteArrayInputStream(dex, 8, dex.length - 8))) {
              for (ZipEntry c; (c = dexed.getNextEntry()) != null; ) {
                String name = c.getName().replace('/', '.').substring(0, c.getName().length() - ".class".length());
                classes.put(name, dexed.readAllBytes());
                added.add(name);
              }
            }
          }
        }
      }
      List<String> reloaded = new ArrayList<>();
      if (metadata == null) {
        return reloaded;
      }
      runtime("reload.runtime.RebelClassLoaderUtil").getMethod("registerRebelClassLoader", ClassLoader.class).invoke(null, this);
      Class<?> metadataType = runtime("json.ReloadMetadata");
      Object info = metadataType.getMethod("getInfo").invoke(metadataType.getMethod("read", InputStream.class).invoke(null, new ByteArrayInputStream(metadata)));
      Object registry = runtime("classinfo.ClassInfoRegistryClient").getMethod("getInstance").invoke(null);
      registry.getClass().getMethod("update", info.getClass(), ClassLoader.class).invoke(registry, info, this);
      Object runtime = runtime("reload.runtime.RebelClassLoaderUtil").getMethod("getRebelRuntime", ClassLoader.class).invoke(null, this);
      for (String versioned : added) {
        String name = versioned.contains("$$M$") ? versioned.substring(0, versioned.indexOf("$$M$")) : null;
        if (name != null && classes.containsKey(name)) { // the new version of a class of the app
          Object manager = runtime.getClass().getMethod("getClassManager", String.class).invoke(runtime, name);
          manager.getClass().getMethod("reloadClass").invoke(manager);
          reloaded.add(name);
        }
      }
      return reloaded;
    }

    private Class<?> runtime(String name) throws ClassNotFoundException {
      return Class.forName("com.talnolio.jrebel.android.runtime." + name, true, getParent());
    }

    /** Runs CLASS.METHOD() of the app: a static method, or the method of a new instance. */
    String eval(String script) throws Exception {
      Matcher call = Pattern.compile("([\\w.$]+)\\.(\\w+)\\(\\)").matcher(script.trim());
      if (!call.matches()) {
        throw new IllegalArgumentException("The agent stand-in evaluates only CLASS.METHOD(), not " + script);
      }
      Class<?> type = loadClass(call.group(1));
      Method method = type.getMethod(call.group(2));
      return String.valueOf(method.invoke(Modifier.isStatic(method.getModifiers()) ? null : type.getConstructor().newInstance()));
    }
  }

  private static String param(String query, String name) {
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith(name + "=")) {
        return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    AgentEndpoint agent = new AgentEndpoint(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "com.example");
    if (args.length > 2) {
      agent.register(Paths.get(args[2]));
    }
    System.out.println("Agent stand-in for " + agent.applicationId + " on port " + agent.port());
  }
}
