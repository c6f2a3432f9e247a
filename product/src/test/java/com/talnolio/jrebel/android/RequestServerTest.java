package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zt.jrebel.android.service.test.sdk.endpoint.ScriptInput;
import com.zt.jrebel.android.service.test.sdk.endpoint.ScriptOutput;
import com.zt.jrebel.android.service.test.sdk.endpoint.ServiceEndpoint;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The service's HTTP API: a Retrofit-annotated endpoint served by RequestServer. */
class RequestServerTest {

  static HttpResponse<String> send(int port, String method, String path, String json) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
        .header("Content-Type", "application/json; charset=UTF-8")
        .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void routesCallTheEndpointAndAnUnknownRouteIsNotFound() throws Exception {
    RequestServer server = new RequestServer(0, HandlerFactory.create(new ServiceEndpoint() {
      public Void runTests(String localTestsZipPath) {
        return null;
      }

      public ScriptOutput eval(ScriptInput input) {
        ScriptOutput output = new ScriptOutput();
        output.result = input.script + " on " + input.classpath;
        return output;
      }
    }));
    server.start();
    try {
      int port = server.getListeningPort();
      HttpResponse<String> eval = send(port, "PUT", "/eval", "{\"script\":\"1+1\",\"classpath\":\"app.jar\"}");
      assertEquals(200, eval.statusCode());
      assertEquals("{\"result\":\"1+1 on app.jar\"}", eval.body());
      assertEquals(404, send(port, "PUT", "/unknown", "{}").statusCode());
      assertEquals(404, send(port, "GET", "/eval", null).statusCode());
    } finally {
      server.stop();
    }
  }
}
