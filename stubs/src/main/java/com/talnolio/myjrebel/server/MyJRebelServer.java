/*
 * Stand-in for the maker's myJRebel registration server (a sign-in service, not rebuilt): answers the wizard's ping and
 * refuses every authentication token. Listens on this machine only.
 * Run: java -cp stubs.jar com.talnolio.myjrebel.server.MyJRebelServer [port]  (default 8765, as runtime.properties)
 */
package com.talnolio.myjrebel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class MyJRebelServer {

  private MyJRebelServer() {
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("myJRebel stand-in listening on port " + server.getAddress().getPort());
  }

  /** Starts the server on the loopback address; port 0 picks a free port. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/ping", exchange -> answer(exchange, "OK\n"));
    server.createContext("/verifyAuthenticationToken", exchange -> {
      exchange.getRequestBody().readAllBytes();
      answer(exchange, "status=REFUSED\nmessage=This stand-in activates no token\n");
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
