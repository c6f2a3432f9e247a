package org.zeroturnaround.javarebel.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.InMemoryPreferences;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.interceptors.ActivatedFilter;
import org.zeroturnaround.javarebel.reporting.interceptors.PIIConsentFilter;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.NopMetricsStatistics;
import org.zeroturnaround.jrebel.client.metrics.message.NPSMessageBuilder;

/**
 * The metrics endpoint is a small HTTP receiver on 127.0.0.1, pointed at by the "rebel.mixpanel.url" setting.
 */
class MetricsSendingTest {

  private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
  private final Preferences preferences = new InMemoryPreferences();
  private HttpServer endpoint;

  @BeforeEach
  void startEndpoint() throws Exception {
    endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    endpoint.createContext("/v2/event", exchange -> {
      try (InputStream in = exchange.getRequestBody()) {
        received.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    endpoint.start();
    System.setProperty("rebel.mixpanel.url", "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/v2/event");
  }

  @AfterEach
  void stopEndpoint() {
    endpoint.stop(0);
    System.clearProperty("rebel.mixpanel.url");
  }

  @Test
  void aMessagesJsonIsPostedToTheMetricsEndpoint() {
    Metrics metrics = metrics(LicenseType.FULL);
    metrics.sendMessage(new NPSMessageBuilder(9, 2, 0L));
    metrics.shutdown();

    JSONObject track = find("track");
    assertEquals("nps", track.getString("event"));
    assertEquals(9, track.getJSONObject("properties").getInt("nps.score"));
    assertEquals("guid-1", track.getString("userId"));
    assertTrue(find("identify").has("traits"));
  }

  @Test
  void withoutConsentPersonalDataIsDroppedAndWithoutLicenceTheMessage() {
    Metrics metrics = metrics(LicenseType.FULL);
    metrics.sendMessage((info, user, jrebel) -> new ReportMessage(MessageType.IdentifyOnly, info).addIdentifyOnly("$email", "dev@example.com"));
    metrics.shutdown();
    assertFalse(find("identify").getJSONObject("traits").has("$email"));

    received.clear();
    preferences.putBoolean("reporting.consent", true);
    metrics = metrics(LicenseType.FULL);
    metrics.sendMessage((info, user, jrebel) -> new ReportMessage(MessageType.IdentifyOnly, info).addIdentifyOnly("$email", "dev@example.com"));
    metrics.shutdown();
    assertEquals("dev@example.com", find("identify").getJSONObject("traits").getString("$email"));

    received.clear();
    metrics = metrics(LicenseType.UNLICENSED);
    metrics.sendMessage(new NPSMessageBuilder(9, 2, 0L));
    metrics.shutdown();
    assertTrue(received.isEmpty());
  }

  private Metrics metrics(LicenseType type) {
    return MetricsBuilder.getInstance(preferences, new UserMetadata("dev", "intellij", "IU", "2024.1", "1.0"),
        new JRebelMetadata("2024.1.0", "2024.1.0", "info", "java"), () -> licence(type), new NopMetricsStatistics())
        .addInterceptor(new PIIConsentFilter(preferences))
        .addInterceptor(new ActivatedFilter())
        .build();
  }

  private JSONObject find(String type) {
    return received.stream().filter(o -> type.equals(o.getString("type"))).findFirst()
        .orElseThrow(() -> new AssertionError("no " + type + " in " + received));
  }

  /** A licence of the given type from a file, guid "guid-1"; other members answer their type's default. */
  static Licensing.SDKLicenseInfo licence(LicenseType type) {
    return (Licensing.SDKLicenseInfo) Proxy.newProxyInstance(Licensing.class.getClassLoader(), new Class<?>[] { Licensing.SDKLicenseInfo.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getLicenseType": return type;
            case "getLicenseSource": return LicenseSource.FILE;
            case "getGuid": return "guid-1";
            case "getEMail": return "dev@example.com";
            case "isValid": return type != LicenseType.UNLICENSED;
            default:
              Class<?> r = method.getReturnType();
              if (r == boolean.class) {
                return false;
              }
              return r == int.class ? (Object) 0 : null;
          }
        });
  }
}
