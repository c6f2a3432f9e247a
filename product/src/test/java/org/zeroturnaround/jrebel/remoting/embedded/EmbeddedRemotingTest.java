package org.zeroturnaround.jrebel.remoting.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.talnolio.jrebel.remoting.crypto.AESCipher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.PBEParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA256Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;

/** The plug-in's endpoint, with the agent's remoting behind it, as the IDE's remoting client talks to it. */
class EmbeddedRemotingTest {

  // the application of src/test/resources/rebel-remote.xml and rebel.xml
  private static final String ID = "embedded-remoting-test";
  private static final Path CLASSES = Path.of("target/embedded-remoting/classes");
  private static final Path WEB = Path.of("target/embedded-remoting/web");

  private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
      .connectTimeout(Duration.ofSeconds(5)).build();
  private static URI url;

  @BeforeAll
  static void startPlugin() throws IOException {
    if (System.getProperty(EmbeddedRemotingPlugin.REMOTING_PORT) == null) { // it starts once a JVM: the remoting client's tests may have
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        System.setProperty(EmbeddedRemotingPlugin.REMOTING_PORT, String.valueOf(socket.getLocalPort()));
      }
      System.setProperty(EmbeddedRemotingPlugin.REMOTING_HOST, "127.0.0.1");
      new EmbeddedRemotingPlugin();
    }
    url = URI.create("http://127.0.0.1:" + System.getProperty(EmbeddedRemotingPlugin.REMOTING_PORT) + "/");
  }

  @Test
  void answersInfoRequests() throws Exception {
    HttpResponse<byte[]> other = http.send(HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(10)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("Embedded remoting.", new String(other.body(), StandardCharsets.UTF_8).trim());

    HttpResponse<byte[]> info = post(Map.of("x-rebel-info", "true", "x-rebel-version", "2024.1"), null);
    assertEquals("OK", info.headers().firstValue("x-rebel-response").orElse(null));
    assertTrue(gunzip(info.body()).contains("\"jrebel-version\""));
  }

  @Test
  void appliesTransactionsAndRollsBack() throws Exception {
    Files.createDirectories(CLASSES.resolve("a"));
    Files.writeString(CLASSES.resolve("a/Changed.class"), "old");
    Files.writeString(CLASSES.resolve("a/Deleted.class"), "gone");
    Files.deleteIfExists(CLASSES.resolve("a/Added.class"));

    HttpResponse<byte[]> begin = begin();
    assertEquals("SYNC_NEEDED", begin.headers().firstValue("x-rebel-response").orElse(null));
    assertTrue(gunzip(begin.body()).contains(md5("old") + " a/Changed.class\n"));
    String transactionId = begin.headers().firstValue("x-rebel-transactionid").orElseThrow();
    upload(transactionId, "a/Changed.class", "classpath", "new");
    assertEquals("OK", command(transactionId, "rollback"));
    assertEquals("old", Files.readString(CLASSES.resolve("a/Changed.class")));

    transactionId = begin().headers().firstValue("x-rebel-transactionid").orElseThrow();
    upload(transactionId, "a/Added.class", "classpath", "added");
    upload(transactionId, "a/Changed.class", "classpath", "new");
    upload(transactionId, "a/Deleted.class", "classpath", null);
    upload(transactionId, "index.html", "web", "<html/>");
    assertEquals("OK", command(transactionId, "commit"));
    assertEquals("added", Files.readString(CLASSES.resolve("a/Added.class")));
    assertEquals("new", Files.readString(CLASSES.resolve("a/Changed.class")));
    assertFalse(Files.exists(CLASSES.resolve("a/Deleted.class")));
    assertEquals("<html/>", Files.readString(WEB.resolve("index.html")));
  }

  @Test
  void answersOnlyTheRightPassword() throws Exception {
    System.setProperty("rebel.remoting_password", "secret");
    try {
      // the client's PasswordBasedSecurityHelper: keys derived from the password and a salt, headers encrypted and signed
      byte[] salt = new byte[64];
      PKCS12ParametersGenerator kdf = new PKCS12ParametersGenerator(new SHA256Digest());
      kdf.init(PBEParametersGenerator.PKCS12PasswordToBytes("secret".toCharArray()), salt, 50000);
      AESCipher cipher = new AESCipher(((KeyParameter) kdf.generateDerivedParameters(256)).getKey());
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(((KeyParameter) kdf.generateDerivedMacParameters(512)).getKey(), "HmacSHA256"));
      ByteArrayOutputStream headers = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(headers)) {
        out.writeObject(new HashMap<String, String>(Map.of("x-rebel-info", "true")));
      }
      byte[] encrypted = cipher.encrypt(headers.toByteArray());
      String signature = HexFormat.of().formatHex(mac.doFinal(encrypted));
      HttpResponse<byte[]> info = post(Map.of("x-rebel-info", "true", "x-rebel-salt", HexFormat.of().formatHex(salt),
          "x-rebel-headers", HexFormat.of().formatHex(encrypted), "x-rebel-mac", signature), null);
      byte[] answer = cipher.decrypt(HexFormat.of().parseHex(info.headers().firstValue("x-rebel-headers").orElseThrow()));
      assertEquals("OK", ((Map<?, ?>) new ObjectInputStream(new ByteArrayInputStream(answer)).readObject()).get("x-rebel-response"));
      assertTrue(gunzip(cipher.decrypt(info.body())).contains("\"jrebel-version\""));

      // signed with a key that another password gives
      HttpResponse<byte[]> wrong = post(Map.of("x-rebel-info", "true", "x-rebel-salt", HexFormat.of().formatHex(salt),
          "x-rebel-headers", HexFormat.of().formatHex(encrypted), "x-rebel-mac", "ef".repeat(32)), null);
      assertEquals("ERR_INCORRECT_PASSWORD", wrong.headers().firstValue("x-rebel-response").orElse(null));
      assertEquals("ERR_AUTHORISATION_REQUIRED", begin().headers().firstValue("x-rebel-response").orElse(null));
    } finally {
      System.clearProperty("rebel.remoting_password");
    }
  }

  private static HttpResponse<byte[]> begin() throws Exception {
    String sessionId = "session-1";
    String lsl = "42"; // even: the IDE has a licence
    String sig = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((lsl + ";" + sessionId).getBytes(StandardCharsets.UTF_8)));
    return post(Map.of("x-rebel-id", ID, "x-rebel-transaction", "begin", "x-rebel-deploymentId", "stale",
        "x-rebel-sessionId", sessionId, "x-rebel-lsl", lsl, "x-rebel-sig", sig), null);
  }

  private static String command(String transactionId, String command) throws Exception {
    return post(Map.of("x-rebel-id", ID, "x-rebel-transaction", command, "x-rebel-transactionId", transactionId), null)
        .headers().firstValue("x-rebel-response").orElse(null);
  }

  private static void upload(String transactionId, String path, String resType, String content) throws Exception {
    Map<String, String> headers = new HashMap<String, String>(Map.of("x-rebel-id", ID, "x-rebel-transactionId", transactionId,
        "x-rebel-path", path, "x-rebel-restype", resType, "x-rebel-optype", content == null ? "delete" : "add/change"));
    byte[] body = null;
    if (content != null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
        out.write(content.getBytes(StandardCharsets.UTF_8));
      }
      body = bytes.toByteArray();
    }
    assertEquals("OK", post(headers, body).headers().firstValue("x-rebel-response").orElse(null));
  }

  private static HttpResponse<byte[]> post(Map<String, String> headers, byte[] body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(10))
        .POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
    headers.forEach(request::header);
    return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static String gunzip(byte[] body) throws IOException {
    return new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
  }

  private static String md5(String content) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)));
  }
}
