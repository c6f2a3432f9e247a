/*
 * Stand-in for the JRebel agent's remoting server (the maker's agent can't be had). It is compiled with the unit (not in
 * the stubs jar) because it implements the SDK's RemotingIntegration (004_org); RemotingIntegrationFactory creates it
 * by name. It speaks the IDE remoting client's protocol (025 RemotingClient, RebelAction, InfoRequest, StatsRequest,
 * PasswordBasedSecurityHelper): info and stats requests; begin, which checks the client's licence flag and answers
 * with the server's file list when the client's deployment id is stale; uploads and deletes; commit and rollback.
 * With rebel.remoting_password set, requests must carry their headers encrypted and signed with that password
 * (PKCS #12 key derivation with SHA-256, AES/CBC, HMAC-SHA256), and the answers are encrypted the same way.
 */
package com.talnolio.javarebel.remoting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.PBEParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA256Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingIntegration;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.Transaction;

public class RemotingIntegrationImpl implements RemotingIntegration {

  private static final String PASSWORD = "rebel.remoting_password";

  /** The agent version this server reports. */
  static final String VERSION = "standin";

  private static final Logger log = LoggerFactory.getLogger("Remoting");

  private volatile PrivilegedAction<String> sapAuthURLProvider;

  public boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
    Map<String, String> answer = new HashMap<String, String>();
    byte[] content = null;
    byte[] key = null;
    try {
      byte[] body = request.getInputStream().readAllBytes();
      Map<String, String> headers = null; // the decrypted ones
      String password = ConfigurationFactory.getInstance().getProperty(PASSWORD);
      String encrypted = request.getHeader("x-rebel-headers");
      if (encrypted != null && password == null) {
        error(answer, "ERR_ENCRYPTION_NOT_ENABLED", "Encryption is not enabled on the server");
      } else if (encrypted == null && password != null) {
        error(answer, "ERR_AUTHORISATION_REQUIRED", "The server requires a password");
      } else if (encrypted != null) {
        byte[] salt = HexFormat.of().parseHex(String.valueOf(request.getHeader("x-rebel-salt")));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(deriveKey(password, salt, true), "HmacSHA256"));
        mac.update(HexFormat.of().parseHex(encrypted));
        mac.update(body);
        if (!MessageDigest.isEqual(mac.doFinal(), HexFormat.of().parseHex(String.valueOf(request.getHeader("x-rebel-mac"))))) {
          error(answer, "ERR_INCORRECT_PASSWORD", "Remote password does not match");
        } else {
          key = deriveKey(password, salt, false);
          headers = readHeaders(aes(Cipher.DECRYPT_MODE, key, HexFormat.of().parseHex(encrypted)));
          body = body.length > 0 ? aes(Cipher.DECRYPT_MODE, key, body) : body;
        }
      }
      if (answer.isEmpty()) {
        content = dispatch(headers, request, body.length > 0 ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : body, answer);
      }
    } catch (IOException | GeneralSecurityException | ClassNotFoundException | RuntimeException e) {
      log.error("Remoting request failed", e);
      answer.clear();
      error(answer, "ERR_UNKNOWN", String.valueOf(e));
      content = null;
      key = null;
    }
    try {
      reply(response, key, answer, content);
    } catch (IOException | GeneralSecurityException e) {
      log.error("Remoting reply failed", e);
    }
    return true;
  }

  public void registerSapAuthURLProvider(PrivilegedAction<String> sapUrlPropvider) {
    sapAuthURLProvider = sapUrlPropvider;
  }

  public String getSapAuthURL() {
    PrivilegedAction<String> provider = sapAuthURLProvider;
    return provider == null ? null : provider.run();
  }

  private static byte[] dispatch(Map<String, String> headers, RemotingRequestFacade request, byte[] body, Map<String, String> answer)
      throws IOException {
    Header h = name -> headers != null ? headers.get(name) : request.getHeader(name);
    answer.put("x-rebel-version", VERSION);
    if ("true".equals(h.get("x-rebel-info")) || "true".equals(h.get("x-rebel-stats"))) {
      answer.put("x-rebel-response", "OK");
      return ("{\"jrebel-version\":\"" + VERSION + "\",\"os.name\":\"" + System.getProperty("os.name") + "\",\"jvm.version\":\""
          + System.getProperty("java.version") + "\"}").getBytes(StandardCharsets.UTF_8);
    }
    RemotingApp app = RemotingManagerFactory.getInstance().find(h.get("x-rebel-id"));
    if (app == null) {
      error(answer, "ERR_UNKNOWN_REBEL_ID", "Project with id " + h.get("x-rebel-id") + " was not found on the server");
      return null;
    }
    String command = h.get("x-rebel-transaction");
    if ("begin".equals(command)) {
      // the IDE's licence flag: an even number, signed together with the session
      String lsl = String.valueOf(h.get("x-rebel-lsl"));
      if (!HexFormat.of().formatHex(sha256((lsl + ";" + h.get("x-rebel-sessionid")).getBytes(StandardCharsets.UTF_8)))
          .equalsIgnoreCase(String.valueOf(h.get("x-rebel-sig")))) {
        error(answer, "ERR_SIGNATURE_INVALID", "Signature rejected");
        return null;
      }
      if (!lsl.matches("\\d{1,9}") || Integer.parseInt(lsl) % 2 != 0) {
        error(answer, "ERROR", "No valid license.");
        return null;
      }
      Transaction transaction = app.beginTransaction(h.get("x-rebel-sessionid"), null);
      answer.put("x-rebel-transactionid", transaction.getId());
      if (app.getDeploymentId().equals(h.get("x-rebel-deploymentid"))) {
        answer.put("x-rebel-response", "OK");
        return null;
      }
      answer.put("x-rebel-response", "SYNC_NEEDED");
      answer.put("x-rebel-deploymentid", app.getDeploymentId());
      return ((RemotingManagerImpl.App) app).listFiles();
    }
    Transaction transaction = app.getTransaction(h.get("x-rebel-transactionid"));
    if (transaction == null) {
      error(answer, "ERR_UNKNOWN", "Unknown transaction " + h.get("x-rebel-transactionid"));
      return null;
    }
    if ("commit".equals(command)) {
      transaction.commit();
    } else if ("rollback".equals(command)) {
      transaction.rollback();
    } else {
      transaction.stage(h.get("x-rebel-path"), h.get("x-rebel-restype"), "delete".equals(h.get("x-rebel-optype")) ? null : body);
    }
    answer.put("x-rebel-response", "OK");
    return null;
  }

  private interface Header {
    String get(String name);
  }

  private static void error(Map<String, String> answer, String code, String message) {
    answer.put("x-rebel-response", code);
    answer.put("x-rebel-responsemessage", message);
  }

  private static void reply(RemotingResponseFacade response, byte[] key, Map<String, String> answer, byte[] content)
      throws IOException, GeneralSecurityException {
    byte[] bytes = new byte[0];
    if (content != null) {
      ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
      try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
        out.write(content);
      }
      bytes = gzipped.toByteArray();
    }
    if (key != null) {
      ByteArrayOutputStream serialized = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
        out.writeObject(answer);
      }
      response.setHeader("x-rebel-headers", HexFormat.of().formatHex(aes(Cipher.ENCRYPT_MODE, key, serialized.toByteArray())));
      bytes = bytes.length > 0 ? aes(Cipher.ENCRYPT_MODE, key, bytes) : bytes;
    } else {
      for (Map.Entry<String, String> e : answer.entrySet()) {
        response.setHeader(e.getKey(), e.getValue());
      }
    }
    OutputStream out = response.getOutputStream();
    out.write(bytes);
    out.flush();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> readHeaders(byte[] data) throws IOException, ClassNotFoundException {
    Map<String, String> headers = new HashMap<String, String>();
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      for (Map.Entry<String, String> e : ((Map<String, String>) in.readObject()).entrySet()) {
        headers.put(e.getKey().toLowerCase(), e.getValue());
      }
    }
    return headers;
  }

  /** The client's key derivation: PKCS #12 with SHA-256, 50000 rounds; the cipher key, or the longer HMAC key. */
  private static byte[] deriveKey(String password, byte[] salt, boolean mac) {
    PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA256Digest());
    generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, 50000);
    return ((KeyParameter) (mac ? generator.generateDerivedMacParameters(512) : generator.generateDerivedParameters(256))).getKey();
  }

  /** AES/CBC with the IV before the data, as the client's AESCipher. */
  private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    if (mode == Cipher.DECRYPT_MODE) {
      cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
      return cipher.doFinal(data, 16, data.length - 16);
    }
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] encrypted = cipher.doFinal(data);
    byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
    System.arraycopy(encrypted, 0, out, 16, encrypted.length);
    return out;
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
