package com.talnolio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.http.proxy.PreferencesAuthProvider;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.jupiter.api.Test;

class HttpClientHelperTest {

  @Test
  void requestsGoThroughTheProxyWithTheUsersCredentials() throws Exception {
    String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", exchange -> {
      boolean authorized = expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
      byte[] body = ("via proxy to " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
      if (!authorized) {
        exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
      }
      exchange.sendResponseHeaders(authorized ? 200 : 407, authorized ? body.length : -1);
      if (authorized) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    proxy.start();
    HttpHost proxyHost = new HttpHost("127.0.0.1", proxy.getAddress().getPort());
    ProxyProvider userSettings = new ProxyProvider() {
      public HttpHost getProxyFor(URI url) {
        return proxyHost;
      }

      public PasswordAuthentication getAuthenticationFor(HttpHost host) {
        return new PasswordAuthentication("alice", "secret".toCharArray());
      }
    };
    try (CloseableHttpClient client = HttpClientHelper.defaultClient(5000, userSettings).build()) {
      String body = client.execute(new HttpGet("http://target.invalid/status"), response -> EntityUtils.toString(response.getEntity()));
      assertEquals("via proxy to http://target.invalid/status", body);
      // accepted credentials are kept for later connections (and the agent's)
      assertEquals("alice", new PreferencesAuthProvider().getAuthenticationFor(proxyHost).getUserName());
    } finally {
      proxy.stop(0);
      new PreferencesAuthProvider().authFailed(proxyHost);
    }
    assertNull(new PreferencesAuthProvider().getAuthenticationFor(proxyHost));
  }
}
