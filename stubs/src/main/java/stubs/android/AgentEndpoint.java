package stubs.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the JRebel agent in the app on an Android device (not in the sources): the HTTP API the service calls
 * through the forwarded port. It answers init and ping, takes uploaded bundles (upload, then load commits the
 * transaction; reload takes a reload bundle), echoes an eval's script, logs the bundles loaded (getLog), and serves
 * the received bundles' names as the test results zip. Its init tells the versions it was given (the agent's and the app's, as the APK's manifest holds
 * them). Start: {@code java -cp stubs.jar stubs.android.AgentEndpoint <port> <applicationId> [deviceDir]}; with the
 * device folder of the adb stand-in it registers there, so that adb's {@code am startservice} reports its port.
 */
public final class AgentEndpoint {
  public final HttpServer server;
  public final String applicationId;
  public volatile String agentVersion = "stand-in";
  public volatile String applicationVersion;
  /** The bundles received, as "label (bytes)", in order; a load moves the pending ones here. */
  public final List<String> loaded = new ArrayList<>();
  private final List<String> pending = new ArrayList<>();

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
    String path = exchange.getRequestURI().getPath().substring(1);
    String query = exchange.getRequestURI().getQuery();
    byte[] body = exchange.getRequestBody().readAllBytes();
    String answer;
    switch (path) {
      case "ping":
        answer = "pong";
        break;
      case "init":
        answer = "{\"productName\":\"JRebel for Android\",\"agentVersion\":\"" + agentVersion + "\",\"applicationVersion\":\""
            + applicationVersion + "\",\"applicationId\":\"" + applicationId + "\",\"pid\":" + ProcessHandle.current().pid() + ",\"errorReportPath\":\"/data/local/tmp/jrebel-" + applicationId + ".error\"}";
        break;
      case "upload":
        pending.add(param(query, "label") + " (" + body.length + " bytes)");
        answer = "OK";
        break;
      case "load":
        loaded.addAll(pending);
        answer = "{\"otherTime\":0,\"loaded\":" + pending.size() + "}";
        pending.clear();
        break;
      case "reload":
        loaded.add("reload (" + body.length + " bytes)");
        answer = "{\"message\":\"Reloaded " + body.length + " bytes.\",\"duration\":0}";
        break;
      case "eval":
        answer = "{\"result\":" + new String(body, StandardCharsets.UTF_8).replaceAll("(?s).*\"script\"\\s*:\\s*(\"(\\\\.|[^\"\\\\])*\").*", "$1") + "}";
        break;
      case "test":
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
          out.putNextEntry(new ZipEntry("loaded.txt"));
          out.write(String.join("\n", loaded).getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, 200, zip.toByteArray());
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
        send(exchange, 404, ("Unknown call " + path).getBytes(StandardCharsets.UTF_8));
        return;
    }
    send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
  }

  /** Tells the adb stand-in's device that the app's agent listens on this port. */
  public void register(java.nio.file.Path deviceDir) throws IOException {
    java.nio.file.Files.createDirectories(deviceDir.resolve("agents"));
    java.nio.file.Files.writeString(deviceDir.resolve("agents").resolve(applicationId), String.valueOf(port()));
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
      agent.register(java.nio.file.Paths.get(args[2]));
    }
    System.out.println("Agent stand-in for " + agent.applicationId + " on port " + agent.port());
  }
}
