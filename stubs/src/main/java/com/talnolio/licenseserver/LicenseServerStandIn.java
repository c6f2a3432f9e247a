/*
 * Stand-in for the maker's licence server (and its activation and trial registration endpoints): a licensing service,
 * not rebuilt. It refuses every request: leases, licence status and offline seats get a non-SUCCESS status, trial
 * registrations (paths under /trial/) a status other than 0. Listens on this machine only; point the activation URL
 * (rebel.license.url) and rebel.profile.production.headless.url at it.
 * Run: java -cp stubs.jar com.talnolio.licenseserver.LicenseServerStandIn [port]  (default 8766)
 */
package com.talnolio.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStandIn {

  static final String REFUSAL = "{\"statusCode\":\"NO_LICENSE_AVAILABLE\",\"statusMessage\":"
      + "\"This licence server has no licence for you.\",\"serverProtocolVersion\":\"1.1\"}";

  /** The trial registration service's refusal (its ping too). */
  static final String TRIAL_REFUSAL = "{\"status\":-1,\"content\":\"Trial registration is closed.\"}";

  private LicenseServerStandIn() {
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
    System.out.println("Licence server stand-in listening on port " + server.getAddress().getPort());
  }

  /** Starts the server on the loopback address; port 0 picks a free port. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", LicenseServerStandIn::refuse);
    server.start();
    return server;
  }

  private static void refuse(HttpExchange exchange) throws IOException {
    exchange.getRequestBody().readAllBytes();
    String answer = exchange.getRequestURI().getPath().startsWith("/trial/") ? TRIAL_REFUSAL : REFUSAL;
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
