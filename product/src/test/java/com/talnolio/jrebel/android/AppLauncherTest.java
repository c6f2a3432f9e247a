package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
}
