/*
 * Stand-in for the maker's update server of JRebel nightly builds: answers the nightly version lookup
 * (/nightly-version.json) and, when it has a build, the agent download (/jrebel-nightly.zip, a zip holding
 * jrebel/jrebel.jar). Listens on this machine only; point rebel.nightly.version_url and rebel.nightly.download_url at it.
 * Run: java -cp stubs.jar com.talnolio.updates.NightlyServerStandIn [port]  (default 8767)
 */
package com.talnolio.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class NightlyServerStandIn {

  private NightlyServerStandIn() {
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8767, "2026.1.0-SNAPSHOT", "202612101200", true);
    System.out.println("Nightly update stand-in listening on port " + server.getAddress().getPort());
  }

  /** Starts the server on the loopback address; without a build the download answers 404. */
  public static HttpServer start(int port, String version, String timestamp, boolean hasBuild) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    byte[] json = ("{\"version\":\"" + version + "\",\"timestamp\":\"" + timestamp + "\"}").getBytes(StandardCharsets.UTF_8);
    server.createContext("/nightly-version.json", exchange -> answer(exchange, 200, json));
    server.createContext("/jrebel-nightly.zip", exchange -> {
      if (hasBuild) {
        answer(exchange, 200, agentZip(version));
      } else {
        answer(exchange, 404, "no nightly build".getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    return server;
  }

  private static byte[] agentZip(String version) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("jrebel/jrebel.jar"));
      zip.write(("JRebel nightly " + version).getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }

  private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.getRequestBody().readAllBytes();
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
