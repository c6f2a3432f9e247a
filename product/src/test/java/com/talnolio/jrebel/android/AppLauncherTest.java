package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.android.runtime.json.InitResult;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.zt.jrebel.android.license.limit.LicenseLimitationException;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.apache.http.impl.client.HttpClients;

import stubs.android.AgentEndpoint;

class AppLauncherTest {
  @TempDir
  Path dir;

  AppLauncher launcher(String... settings) throws Exception {
    Properties properties = new Properties();
    for (String setting : settings) {
      properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
    }
    BuildConfig config = SettingsLoader.parseSettings(properties);
    License license = new License();
    license.uid = "user-1";
    license.email = "ada@example.com";
    Timeline timeline = new Timeline();
    return new AppLauncher(ClassNameMapper.pathSourceFor(AppLauncher.class), new ProjectPaths2(dir, dir),
        LayoutProjectContext.create(dir, Path.of(ServiceBootTest.layout(dir))).getLayout(),
        new DeviceSession(new DeviceSpec(new AndroidSdk(dir), config.device)), config,
        new ArtifactVersion("2.5.0", "2026-01-01T00:00:00Z"), new CompositeListener(), license, null, timeline,
        timeline.addWorker("Service Init"));
  }

  @Test
  void theServiceStartIsSentToTheMetricsEndpointOfTheSetting() throws Exception {
    LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      received.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      AppLauncher launcher = launcher("metricsUrl=http://127.0.0.1:" + server.getAddress().getPort());
      launcher.startService();
      String batch = received.poll(20, TimeUnit.SECONDS);
      launcher.metrics.close();
      assertTrue(batch != null && batch.contains("Service started") && batch.contains("\"JRebel Version\":\"2.5.0\"")
          && batch.contains("user-1"), batch);
    } finally {
      server.stop(0);
    }
    AppLauncher withoutEndpoint = launcher("enableMetrics=true");
    withoutEndpoint.startService();
    assertNull(withoutEndpoint.metrics);
  }

  @Test
  void onStopTheTimelineIsUploadedToTheEndpointOfTheSetting() throws Exception {
    LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("x-amz-meta-email")
          + " " + new String(body, StandardCharsets.UTF_8));
      exchange.getResponseHeaders().add("ETag", "\"" + org.apache.commons.codec.digest.DigestUtils.md5Hex(body) + "\"");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      AppLauncher launcher = launcher("timelineUrl=http://127.0.0.1:" + server.getAddress().getPort());
      launcher.startService();
      launcher.worker.addTask("Boot", 1000).finish(1500);
      launcher.listener.onStop();
      String upload = received.poll(20, TimeUnit.SECONDS);
      assertTrue(upload != null && upload.startsWith("PUT /jr-android/timelines/") && upload.contains(" ada@example.com ")
          && upload.contains("{\"label\":\"Boot\",\"start\":0,\"finish\":500}"), upload);
    } finally {
      server.stop(0);
    }
  }

  /** A stand-in for the IDE's or the test runner's HTTP API: records "METHOD /path?query body". */
  static HttpServer recorder(LinkedBlockingQueue<String> received) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  static AgentClient agentClient(AgentEndpoint agent) {
    return new AgentClient(new HttpApiClient(HttpClients.createDefault(), URI.create("http://127.0.0.1:" + agent.port() + "/"), null));
  }

  @Test
  void theIdeIsToldOfACrashALicenceLimitAndAskedToAttachTheDebugger() throws Exception {
    LinkedBlockingQueue<String> ide = new LinkedBlockingQueue<>();
    HttpServer server = recorder(ide);
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    try {
      AppLauncher launcher = launcher("ideAndServiceCommunicationPort=" + server.getAddress().getPort(), "ideNotifyCrashes=true",
          "attachDebugger=true");
      launcher.startService();
      assertTrue(ide.poll(20, TimeUnit.SECONDS).startsWith("PUT /notifyServiceInfo?pid=" + ProcessHandle.current().pid() + "&httpPort="));
      String failedStart = ide.poll(20, TimeUnit.SECONDS);
      assertTrue(failedStart.startsWith("PUT /notifyCrashReport ") && failedStart.contains("AdbIoException"), failedStart);
      launcher.listener.onError(new IllegalStateException("boom"));
      String crash = ide.poll(20, TimeUnit.SECONDS);
      assertTrue(crash.startsWith("PUT /notifyCrashReport ") && crash.contains("java.lang.IllegalStateException: boom"), crash);
      launcher.listener.onFailure(new LicenseLimitationException("Debugger detected.", "Not with an individual licence."));
      assertEquals("PUT /notifyStop \"Not with an individual licence.\"", ide.poll(20, TimeUnit.SECONDS));
      // the IDE's debug bridge knows the device by its serial, which the service asks adb for
      java.nio.file.Files.copy(Path.of("../stubs/android-sdk/platform-tools/adb"),
          java.nio.file.Files.createDirectories(dir.resolve("platform-tools")).resolve("adb")).toFile().setExecutable(true);

      InitResult init = agentClient(agent).service().get("init", null).execute(response -> JsonCodec.fromJson(
          org.apache.http.util.EntityUtils.toString(response.getEntity()), InitResult.class));
      launcher.worker.addTask("Connect", 1000).finish(1500);
      launcher.onAgentConnected(new AgentConnection("com.example", launcher.errorMonitor, launcher.device, null), agentClient(agent), init);
      assertEquals("PUT /attachDebugger?pid=" + ProcessHandle.current().pid() + "&serial=emulator-5554 ", ide.poll(20, TimeUnit.SECONDS));
      init.pid = 4242; // the app restarted after a reload: the debugger goes to its new process only
      launcher.timeline.addWorker("Restart").addTask("Connect", 2000).finish(2500);
      launcher.onAgentConnected(new AgentConnection("com.example", launcher.errorMonitor, launcher.device, null), agentClient(agent), init);
      assertEquals("PUT /attachDebugger?pid=4242&serial=emulator-5554 ", ide.poll(20, TimeUnit.SECONDS));
      assertNull(ide.poll(1, TimeUnit.SECONDS));
    } finally {
      server.stop(0);
      agent.server.stop(0);
    }
  }

  @Test
  void theTestRunnerLearnsTheServiceUriAndItsCallsGoToTheAgent() throws Exception {
    LinkedBlockingQueue<String> runner = new LinkedBlockingQueue<>();
    HttpServer server = recorder(runner);
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    try {
      AppLauncher launcher = launcher("testRunnerPort=" + server.getAddress().getPort());
      launcher.startService();
      launcher.testRunnerPings.cancel(false);
      int port = launcher.testServer.getListeningPort();
      assertEquals("PUT /init \"http://127.0.0.1:" + port + "\"", runner.poll(20, TimeUnit.SECONDS));
      assertEquals(500, RequestServerTest.send(port, "PUT", "/eval", "{\"script\":\"1+1\"}").statusCode());

      launcher.worker.addTask("Connect", 1000).finish(1500);
      launcher.onAgentConnected(new AgentConnection("com.example", launcher.errorMonitor, launcher.device, null), agentClient(agent), new InitResult());
      // the agent stand-in evaluates only CLASS.METHOD() of the app and runs no tests: the runner hears its refusals
      assertTrue(RequestServerTest.send(port, "PUT", "/eval", "{\"script\":\"1+1\"}").body().contains("evaluates only CLASS.METHOD(), not 1+1"));
      assertTrue(RequestServerTest.send(port, "PUT", "/runTests", "\"" + dir.resolve("tests.zip") + "\"").body().contains("runs no tests"));
      launcher.testServer.stop();
    } finally {
      server.stop(0);
      agent.server.stop(0);
    }
  }
}
