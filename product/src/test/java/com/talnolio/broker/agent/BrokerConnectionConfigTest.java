package com.talnolio.broker.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.X509TrustManager;

import com.talnolio.broker.agent.util.SslUtil;
import org.junit.jupiter.api.Test;

class BrokerConnectionConfigTest {

  private static final URI BROKER = URI.create("https://broker.test:8443/ide/connect");
  // a self-signed certificate that no system trust store holds
  private static final Path PEM = Path.of("src/test/resources/broker/broker.pem");

  @Test
  void websocketAndBrokerUrls() {
    BrokerConnectionConfig config = BrokerConnectionConfig.from(BROKER, "token");
    assertEquals(URI.create("wss://broker.test:8443/ide/connect"), config.getWsUrl());
    assertEquals(URI.create("https://broker.test:8443"), config.getBrokeUrl());
    BrokerConnectionConfig tunnel = config.cloneWithNewPath("/t/1/sync/reverse");
    assertEquals(URI.create("wss://broker.test:8443/t/1/sync/reverse"), tunnel.getWsUrl());
    assertEquals("token", tunnel.getAuthToken());
    assertEquals(URI.create("ws://localhost:80/x"), BrokerConnectionConfig.from(URI.create("http://localhost:80/x")).getWsUrl());
    assertEquals(80, BrokerConnectionConfig.from(URI.create("ws://localhost/x")).getPort());
  }

  @Test
  void trustFollowsTheSettings() throws Exception {
    X509Certificate[] chain = SslUtil.loadPEMCertificates(PEM).toArray(new X509Certificate[0]);
    String authType = "ECDHE_ECDSA";

    trust(BrokerConnectionConfig.from(BROKER, "token", false)).checkServerTrusted(chain, authType);

    String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
    trust(BrokerConnectionConfig.from(BROKER, "token", fingerprint)).checkServerTrusted(chain, authType);
    assertThrows(CertificateException.class,
        () -> trust(BrokerConnectionConfig.from(BROKER, "token", "00".repeat(32))).checkServerTrusted(chain, authType));

    BrokerConnectionConfig pem = BrokerConnectionConfig.from(BROKER, "token", PEM);
    trust(pem).checkServerTrusted(chain, authType);
    assertTrue(pem.getTrustAnchorsPem().startsWith(SslUtil.toPem(java.util.List.of(chain[0]))));
    assertThrows(CertificateException.class, () -> trust(BrokerConnectionConfig.from(BROKER, "token")).checkServerTrusted(chain, authType));
  }

  private static X509TrustManager trust(BrokerConnectionConfig config) {
    return (X509TrustManager) config.getTrustManager();
  }
}
