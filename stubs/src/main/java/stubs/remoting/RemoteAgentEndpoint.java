/*
 * Stand-in for the remoting endpoint of a JRebel agent on a remote server (the maker's agent can't be had): the HTTP
 * endpoint that the IDE's remoting client syncs a project to. It speaks the client's protocol: info and stats requests,
 * begin (with the full file list when a sync is needed), single and batch uploads, commit and rollback, password-protected
 * (encrypted and signed) requests and replies. Committed files are written under the deployment's directories.
 */
package stubs.remoting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RemoteAgentEndpoint implements AutoCloseable {

  /** A deployed application: where its classpath and web files live on the server. */
  public static class Deployment {
    public final File classesDir;
    public final File webDir;
    final String deploymentId = UUID.randomUUID().toString();

    public Deployment(File classesDir, File webDir) {
      this.classesDir = classesDir;
      this.webDir = webDir;
    }
  }

  private static class Change {
    final String path;
    final String resType;
    final byte[] content; // null: delete

    Change(String path, String resType, byte[] content) {
      this.path = path;
      this.resType = resType;
      this.content = content;
    }
  }

  private static class Keys {
    final byte[] aesKey;
    final byte[] macKey;

    Keys(byte[] aesKey, byte[] macKey) {
      this.aesKey = aesKey;
      this.macKey = macKey;
    }
  }

  private final HttpServer server;
  private final String version;
  private final String password;
  private final Map<String, Deployment> deployments = new ConcurrentHashMap<String, Deployment>();
  private final Map<String, List<Change>> transactions = new ConcurrentHashMap<String, List<Change>>();
  private final List<String> uploadedPaths = java.util.Collections.synchronizedList(new ArrayList<String>());

  /**
   * @param version the JRebel version this server reports
   * @param password the server's remoting password, or null when requests are not encrypted
   */
  public RemoteAgentEndpoint(String version, String password) throws IOException {
    this.version = version;
    this.password = password;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public URI getUrl() {
    return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
  }

  public void deploy(String remoteId, Deployment deployment) {
    deployments.put(remoteId, deployment);
  }

  public void undeploy(String remoteId) {
    deployments.remove(remoteId);
  }

  /** Remote paths of the files uploaded so far, in order. */
  public List<String> getUploadedPaths() {
    return new ArrayList<String>(uploadedPaths);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> raw = new HashMap<String, String>();
    for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
      raw.put(e.getKey().toLowerCase(), e.getValue().get(0));
    }
    byte[] body = readAll(exchange.getRequestBody());
    Keys keys = null;
    Map<String, String> headers = raw;
    try {
      if (raw.containsKey("x-rebel-headers")) {
        if (password == null) {
          reply(exchange, null, error("ERR_ENCRYPTION_NOT_ENABLED", "Encryption is not enabled on the server"), null);
          return;
        }
        keys = new Keys(deriveKey(password, hex(raw.get("x-rebel-salt")), 1, 1), deriveKey(password, hex(raw.get("x-rebel-salt")), 3, 2));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keys.macKey, "HmacSHA256"));
        byte[] encryptedHeaders = hex(raw.get("x-rebel-headers"));
        mac.update(encryptedHeaders);
        if (body.length > 0) {
          mac.update(body);
        }
        if (!MessageDigest.isEqual(mac.doFinal(), hex(raw.get("x-rebel-mac")))) {
          reply(exchange, null, error("ERR_INCORRECT_PASSWORD", "Remote password does not match"), null);
          return;
        }
        headers = lowerCase(readHeaderMap(aes(Cipher.DECRYPT_MODE, keys.aesKey, encryptedHeaders)));
        if (raw.containsKey("x-rebel-info")) {
          headers.put("x-rebel-info", raw.get("x-rebel-info"));
        }
        if (body.length > 0) {
          body = aes(Cipher.DECRYPT_MODE, keys.aesKey, body);
        }
      } else if (password != null) {
        reply(exchange, null, error("ERR_AUTHORISATION_REQUIRED", "The server requires a password"), null);
        return;
      }
      Map<String, String> answer = new LinkedHashMap<String, String>();
      byte[] content;
      try {
        content = dispatch(headers, body.length > 0 ? gunzip(body) : body, answer);
      } catch (IOException e) {
        answer = error("ERR_CANNOT_SAVE_FILE", e.getMessage());
        content = null;
      }
      reply(exchange, keys, answer, content);
    } catch (GeneralSecurityException | ClassNotFoundException e) {
      reply(exchange, null, error("CRYPTO_EXCEPTION", e.toString()), null);
    }
  }

  private byte[] dispatch(Map<String, String> h, byte[] body, Map<String, String> answer) throws IOException {
    answer.put("x-rebel-version", version);
    if ("true".equals(h.get("x-rebel-info"))) {
      answer.put("x-rebel-response", "OK");
      return ("{\"jrebel-version\":\"" + version + "\",\"remoting\":true}").getBytes(StandardCharsets.UTF_8);
    }
    if ("true".equals(h.get("x-rebel-stats"))) {
      answer.put("x-rebel-response", "OK");
      return ("{\"jrebel-version\":\"" + version + "\",\"os.name\":\"" + System.getProperty("os.name") + "\",\"jvm.version\":\""
          + System.getProperty("java.version") + "\",\"remote.docker\":false,\"remote.vagrant\":false}").getBytes(StandardCharsets.UTF_8);
    }
    String command = h.get("x-rebel-transaction");
    if ("begin".equals(command)) {
      return begin(h, answer);
    }
    List<Change> changes = transactions.get(String.valueOf(h.get("x-rebel-transactionid")));
    if (changes == null) {
      answer.putAll(error("ERR_UNKNOWN", "Unknown transaction"));
      return null;
    }
    if ("rollback".equals(command)) {
      transactions.remove(h.get("x-rebel-transactionid"));
      answer.put("x-rebel-response", "OK");
      return null;
    }
    Deployment deployment = deployments.get(String.valueOf(h.get("x-rebel-id")));
    if (deployment == null) {
      answer.putAll(error("ERR_UNKNOWN_REBEL_ID", "Project with id " + h.get("x-rebel-id") + " was not found on the server"));
      return null;
    }
    if ("commit".equals(command)) {
      transactions.remove(h.get("x-rebel-transactionid"));
      for (Change change : changes) {
        File target = new File("web".equals(change.resType) ? deployment.webDir : deployment.classesDir, change.path);
        if (change.content == null) {
          Files.deleteIfExists(target.toPath());
        } else {
          target.getParentFile().mkdirs();
          Files.write(target.toPath(), change.content);
        }
      }
      answer.put("x-rebel-response", "OK");
      return null;
    }
    if ("true".equals(h.get("x-rebel-batch"))) {
      // each entry is one file, its metadata in the entry comment (kept only in the zip's central directory)
      File tmp = File.createTempFile("batch", ".zip");
      try {
        Files.write(tmp.toPath(), body);
        try (ZipFile zip = new ZipFile(tmp)) {
          for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
            Map<String, String> meta = decodeForm(entry.getComment());
            stage(changes, entry.getName(), meta.get("x-rebel-restype"), meta.get("x-rebel-optype"), readAll(zip.getInputStream(entry)));
          }
        }
      } finally {
        tmp.delete();
      }
    } else {
      stage(changes, h.get("x-rebel-path"), h.get("x-rebel-restype"), h.get("x-rebel-optype"), body);
    }
    answer.put("x-rebel-response", "OK");
    return null;
  }

  private byte[] begin(Map<String, String> h, Map<String, String> answer) {
    String lsl = String.valueOf(h.get("x-rebel-lsl"));
    String sig = hex(sha256((lsl + ";" + h.get("x-rebel-sessionid")).getBytes(StandardCharsets.UTF_8)));
    if (!sig.equals(h.get("x-rebel-sig"))) {
      answer.putAll(error("ERR_SIGNATURE_INVALID", "Signature rejected"));
      return null;
    }
    if (!lsl.matches("\\d+") || Integer.parseInt(lsl) % 2 != 0) {
      answer.putAll(error("ERROR", "No valid license."));
      return null;
    }
    Deployment deployment = deployments.get(String.valueOf(h.get("x-rebel-id")));
    if (deployment == null) {
      answer.putAll(error("ERR_UNKNOWN_REBEL_ID", "Project with id " + h.get("x-rebel-id") + " was not found on the server"));
      return null;
    }
    String transactionId = UUID.randomUUID().toString();
    transactions.put(transactionId, new ArrayList<Change>());
    answer.put("x-rebel-transactionid", transactionId);
    answer.put("x-rebel-features", "batch");
    if (deployment.deploymentId.equals(h.get("x-rebel-deploymentid"))) {
      answer.put("x-rebel-response", "OK");
      return null;
    }
    answer.put("x-rebel-response", "SYNC_NEEDED");
    answer.put("x-rebel-deploymentid", deployment.deploymentId);
    StringBuilder list = new StringBuilder();
    listFiles(deployment.classesDir, "", list);
    list.append('\n');
    listFiles(deployment.webDir, "", list);
    return list.toString().getBytes(StandardCharsets.UTF_8);
  }

  private void stage(List<Change> changes, String path, String resType, String opType, byte[] content) throws IOException {
    if (path == null || path.contains("..")) {
      throw new IOException("Illegal path " + path);
    }
    uploadedPaths.add(path);
    changes.add(new Change(path, resType, "delete".equals(opType) ? null : content));
  }

  private static void listFiles(File dir, String prefix, StringBuilder out) {
    File[] files = dir == null ? null : dir.listFiles();
    if (files == null) {
      return;
    }
    Arrays.sort(files);
    for (File f : files) {
      if (f.isDirectory()) {
        listFiles(f, prefix + f.getName() + "/", out);
      } else {
        try {
          out.append(hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))).append(' ').append(prefix).append(f.getName()).append('\n');
        } catch (IOException | GeneralSecurityException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  private void reply(HttpExchange exchange, Keys keys, Map<String, String> answer, byte[] content) throws IOException {
    byte[] bytes = content == null ? new byte[0] : gzip(content);
    try {
      if (keys != null) {
        exchange.getResponseHeaders().set("x-rebel-headers", hex(aes(Cipher.ENCRYPT_MODE, keys.aesKey, writeHeaderMap(answer))));
        if (bytes.length > 0) {
          bytes = aes(Cipher.ENCRYPT_MODE, keys.aesKey, bytes);
        }
      } else {
        for (Map.Entry<String, String> e : answer.entrySet()) {
          exchange.getResponseHeaders().set(e.getKey(), e.getValue());
        }
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
    exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Map<String, String> error(String code, String message) {
    Map<String, String> m = new LinkedHashMap<String, String>();
    m.put("x-rebel-response", code);
    m.put("x-rebel-responsemessage", message);
    return m;
  }

  /** Key derivation of PKCS #12 (RFC 7292, appendix B) with SHA-256 and 50000 rounds. */
  static byte[] deriveKey(String password, byte[] salt, int id, int blocks) throws GeneralSecurityException {
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    int u = 32;
    int v = 64;
    byte[] pwd = (password + "\0").getBytes(StandardCharsets.UTF_16BE);
    byte[] s = repeat(salt, v * ((salt.length + v - 1) / v));
    byte[] p = repeat(pwd, v * ((pwd.length + v - 1) / v));
    byte[] i = new byte[s.length + p.length];
    System.arraycopy(s, 0, i, 0, s.length);
    System.arraycopy(p, 0, i, s.length, p.length);
    byte[] d = new byte[v];
    Arrays.fill(d, (byte) id);
    byte[] key = new byte[blocks * u];
    for (int n = 0; n < blocks; n++) {
      sha.update(d);
      byte[] a = sha.digest(i);
      for (int r = 1; r < 50000; r++) {
        a = sha.digest(a);
      }
      System.arraycopy(a, 0, key, n * u, u);
      BigInteger b = new BigInteger(1, repeat(a, v)).add(BigInteger.ONE);
      BigInteger mod = BigInteger.ONE.shiftLeft(8 * v);
      for (int j = 0; j < i.length; j += v) {
        byte[] sum = new BigInteger(1, Arrays.copyOfRange(i, j, j + v)).add(b).mod(mod).toByteArray();
        Arrays.fill(i, j, j + v, (byte) 0);
        int len = Math.min(sum.length, v);
        System.arraycopy(sum, sum.length - len, i, j + v - len, len);
      }
    }
    return key;
  }

  private static byte[] repeat(byte[] src, int length) {
    byte[] out = new byte[length];
    for (int k = 0; k < length; k++) {
      out[k] = src[k % src.length];
    }
    return out;
  }

  private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    if (mode == Cipher.ENCRYPT_MODE) {
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(data);
      byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
      System.arraycopy(encrypted, 0, out, 16, encrypted.length);
      return out;
    }
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
    return cipher.doFinal(data, 16, data.length - 16);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> readHeaderMap(byte[] data) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return (Map<String, String>) in.readObject();
    }
  }

  private static byte[] writeHeaderMap(Map<String, String> headers) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new HashMap<String, String>(headers));
    }
    return bytes.toByteArray();
  }

  private static Map<String, String> lowerCase(Map<String, String> map) {
    Map<String, String> out = new HashMap<String, String>();
    for (Map.Entry<String, String> e : map.entrySet()) {
      out.put(e.getKey() == null ? null : e.getKey().toLowerCase(), e.getValue());
    }
    return out;
  }

  private static Map<String, String> decodeForm(String form) throws IOException {
    Map<String, String> out = new TreeMap<String, String>();
    for (String pair : form == null ? new String[0] : form.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return out;
  }

  private static byte[] gzip(byte[] data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
      out.write(data);
    }
    return bytes.toByteArray();
  }

  private static byte[] gunzip(byte[] data) throws IOException {
    return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    }
    return sb.toString();
  }

  private static byte[] hex(String s) {
    byte[] out = new byte[s == null ? 0 : s.length() / 2];
    for (int k = 0; k < out.length; k++) {
      out[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
    }
    return out;
  }
}
