/*
 * Sends remote transaction commands and file uploads to a server as HTTP POST requests whose data
 * travels in custom headers, and wraps each reply in a parsed response. One client is built per
 * Transaction, and beginTransaction must run first when password security is on, because only it
 * derives the shared AES key, salt and MAC key that later commits, rollbacks and uploads reuse.
 * While a key exists, the plain header map is serialized, encrypted and sent as one hex header
 * with an HMAC. The response object reverses this, decrypting headers and body before gunzipping
 * the body. A static map records which hash stands for which remote id.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.CodecUtil;
import com.talnolio.jrebel.remoting.util.DigestUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.DataLengthException;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemotingClient {
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingClient.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingClient.class);

  /**
   * Shared by every client in the JVM, it maps the hashed id sent in encrypted requests back to
   * the plain remote id, and an entry is never replaced once set.
   */
  private static final Map<String, String> rebelHashesToRemoteIds = new HashMap<String, String>();

  protected final Transaction transaction;
  protected final HttpClientHelper httpClient;
  private final Random random = new Random();

  /**
   * These three stay null until beginTransaction runs with server authentication; a non-null
   * sharedKey is what turns on encryption in requests and responses alike.
   */
  private AESCipher sharedKey;
  private String salt;
  private KeyParameter macKey;
  /**
   * Holds the encrypted header bytes from the latest encryptHeaders call on this thread, so the
   * HMAC step that follows in the same method can sign exactly what was sent.
   */
  private final ThreadLocal<byte[]> encHeadersAsByteArray = new ThreadLocal<byte[]>();
  private PasswordBasedSecurityHelper helper;

  /**
   * The proxy lookup here is only logged, and basic-auth credentials reach HttpClientHelper only
   * when enabled; otherwise both are passed as null.
   */
  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;

    URL url = transaction.getUrl();
    ProxySettings proxy = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(url);
    consoleLog.debug("Environment Opts proxy settings for URL ({}): {}", url, proxy);

    RemoteServerConfiguration rsc = transaction.getRemoteServer();
    boolean basicAuth = rsc.isUseHttpBasicAuthentication();

    String username = basicAuth ? rsc.getHttpBasicAuthenticationUser() : null;
    String pass = basicAuth ? rsc.getHttpBasicAuthenticationPassword() : null;

    httpClient = new HttpClientHelper(url, username, pass);
  }

  public RemotingHttpResponse beginTransaction() {
    if (transaction.getRemoteServer().isUseServerAuthentication()) {
      consoleLog.debug("Using password security", new Object[0]);

      calculateSharedKey(transaction.getRemoteServer().getServerAuthenticationPassword());
    } else {
      consoleLog.debug("Security is not enabled", new Object[0]);
    }
    return sendTransactionCommand("begin");
  }

  /**
   * Salt, MAC key and cipher are all taken from one helper, and the helper is kept because later
   * HMACs are generated through it.
   */
  private void calculateSharedKey(String sharedSecret) {
    this.helper = new PasswordBasedSecurityHelper(sharedSecret);
    this.sharedKey = helper.generateAESCipher();
    this.salt = helper.getSalt();
    this.macKey = helper.getMacKey();
  }

  public RemotingHttpResponse commitTransaction() {
    return sendTransactionCommand("commit");
  }

  public RemotingHttpResponse rollbackTransaction() {
    return sendTransactionCommand("rollback");
  }

  /**
   * Builds the plain header map for one command; begin sends no transaction id, while commit and
   * rollback send the transaction's id. An IOException while reading the reply becomes
   * IO_EXCEPTION, whereas a failed POST becomes CONNECTION_FAILURE inside tryMakePostRequest.
   */
  private RemotingHttpResponse sendTransactionCommand(String command) {
    try {
      consoleLog.debug("Sending Transaction command: " + command, new Object[0]);
      Project project = transaction.getProject();

      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-id", project.getConf().getRemoteId());
      headers.put("x-rebel-transaction", command);
      // trimToEmpty turns a null deployment id into an empty string, unlike uploadFile, which puts
      // the raw value.
      headers.put("x-rebel-deploymentId", StringUtils.trimToEmpty(transaction.getDeploymentId()));
      headers.put("x-rebel-sessionId", project.getSessionId());
      if (command.equals("commit") || command.equals("rollback")) {
        headers.put("x-rebel-transactionId", transaction.getId());
      }
      if (command.equals("begin")) {
        // Must run after the session id is put, because the signature it computes reads
        // x-rebel-sessionId from this same map.
        addIdeLicenseHeader(headers);

        // adding project name header on begin command
        headers.put("x-rebel-project-name", transaction.getProject().getName());

        EnvironmentOptions environment = transaction.getProject().getEnvironmentOptions();
        // The version header is added only when environment options exist, and its value may still
        // be null.
        if (environment != null) {
          String ideVersion = environment.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PLUGIN_VERSION);
          headers.put("x-rebel-version", ideVersion);
        }
      }

      if (sharedKey != null) {
        // The whole map is replaced, so only the request flag, the hashed id and the encrypted
        // blob go out in clear, plus salt and MAC below; the HMAC covers the encrypted headers
        // with no body.
        headers = getEncryptedHeaders(headers);
        if (salt != null) {
          String headersHmac = helper.generateHMAC(encHeadersAsByteArray.get(), null, macKey);
          headers.put("x-rebel-salt", salt);
          headers.put("x-rebel-mac", headersHmac);
        }
      }

      HttpResponse response = tryMakePostRequest(headers);

      return new RemotingHttpResponse(response);
    } catch (IOException e) {
      consoleLog.error(transaction.getLoggingPrefix() + "Error occurred when sending the request to server: " + e.getMessage(), new Object[0]);
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Parity of a random number carries the license state: with a license, 37 becomes 38; without
   * one, 37 stays 37 and 0 becomes 1, so values run from 0 to 100. The signature digests the text
   * "lsl;sessionId", for example "38;" plus the session id. Additional project headers are copied
   * last and can overwrite any header already set, including these two.
   */
  private void addIdeLicenseHeader(Map<String, String> headers) {
    int lsl = random.nextInt(100);
    // an even value signals a valid license, an odd value signals none
    if (hasLicense()) {
      lsl = lsl % 2 == 0 ? lsl : lsl + 1;
    } else {
      lsl = lsl % 2 != 0 ? lsl : lsl + 1;
    }
    headers.put("x-rebel-lsl", String.valueOf(lsl));
    headers.put("x-rebel-sig", CodecUtil.encode(DigestUtil.digest((headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId")).getBytes())));
    Map<String, String> additionalHeaders = transaction.getProject().getAdditionalHeaders();
    if (additionalHeaders != null) {
      headers.putAll(additionalHeaders);
    }
  }

  private boolean hasLicense() {
    // A missing status counts as no license.
    LicensingStatus model = Watcher.getLastLicensingStatus();
    return model != null && model.isValidWithSeat();
  }
  
  /**
   * Transaction commands carry no body, hence the null content.
   */
  private HttpResponse tryMakePostRequest(Map<String, String> headers) {
    HttpResponse response = null;
    try {
      response = httpClient.makePostRequest(headers, null);
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.CONNECTION_FAILURE, e.getMessage(), e);
    }
    return response;
  }

  private Map<String, String> getEncryptedHeaders(Map<String, String> headers) {
    String remoteId = transaction.getProject().getConf().getRemoteId();
    // The id is hashed and registered in the static map before encryption, so the hashed value in
    // x-rebel-id can later be resolved back to the plain id.
    String remoteIdHash = RSAHelper.getSha1(remoteId);
    insertHashForRemoteId(remoteIdHash, remoteId);
    String encHeadersHex = encryptHeaders(headers);
    Map<String, String> newHeaders = new HashMap<String, String>();
    newHeaders.put("x-rebel-request", "true");
    newHeaders.put("x-rebel-id", remoteIdHash);
    newHeaders.put("x-rebel-headers", encHeadersHex);
    return newHeaders;
  }

  /**
   * Uses Java serialization of the HashMap, so the receiver must deserialize it the same way; the
   * plaintext bytes are logged in hex at debug level before encryption.
   */
  private String encryptHeaders(Map<String, String> headers) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(headers);
      oos.close();

      byte[] serHeaders = baos.toByteArray();
      consoleLog.debug("serialized " + Hex.toHexString(serHeaders), new Object[0]);
      encHeadersAsByteArray.set(sharedKey.encrypt(serHeaders));
      String encHeadersAsHex = IoUtil.toHex(encHeadersAsByteArray.get());
      return encHeadersAsHex;
    } catch (IOException ex) {
      consoleLog.error("Failed to encrypt headers: " + ex.getMessage(), new Object[0]);
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, ex);
    }
  }

  /**
   * Sends one file change. Adds and modifications send the source hash and a gzipped body, deletes
   * send neither, and any other op type gets no optype header yet still uploads its content.
   */
  public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
    InputStream content = null;

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
    headers.put("x-rebel-path", action.rebelFile.getRemotePath());
    headers.put("x-rebel-restype", action.rebelFile.getResType().toString());
    headers.put("x-rebel-transactionId", transaction.getId());
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    headers.put("x-rebel-deploymentId", transaction.getDeploymentId());
    if (action.opType == OpType.fileAdded || action.opType == OpType.fileModified) {
      headers.put("x-rebel-optype", "add/change");
      headers.put("x-rebel-hash", action.rebelFile.getSource().getHash());
    } else if(action.opType == OpType.fileDeleted) {
      headers.put("x-rebel-optype", "delete");
    }

    byte[] contentBytes = null;
    HttpResponse response;
    try {
      if (action.opType != OpType.fileDeleted) {
        content = action.rebelFile.getSource().getInputStream();
        contentBytes = IoUtil.encodeGzip(content);
      }

      if (sharedKey != null) {
        headers = getEncryptedHeaders(headers);
        if (contentBytes != null) {
          // Compression happens before encryption, matching the response side, which decrypts
          // first and then gunzips.
          contentBytes = sharedKey.encrypt(contentBytes);
        }

        // some requests do not contain content
        if (salt != null) {
          // The HMAC covers the encrypted headers and the encrypted body, which is null for
          // deletes.
          String bodyHmac = helper.generateHMAC(encHeadersAsByteArray.get(), contentBytes, macKey);
          headers.put("x-rebel-salt", salt);
          headers.put("x-rebel-mac", bodyHmac);
        }
      }

      response = httpClient.makePostRequest(headers, contentBytes);
    } catch (IOException e) {
      consoleLog.error("Remoting - file upload failed: " + e.getMessage(), new Object[0]);
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    } finally {
      // Runs on success and failure alike, so the source stream is always closed; it is null for
      // deletes.
      IoUtil.closeStream(content);
    }
    return new RemotingHttpResponse(response);
  }

  public static void insertHashForRemoteId(String hash, String remoteId) {
    if (getRemoteIdForHash(hash) == null) {
      log.trace("Remote id " + remoteId + " has hash " + hash, new Object[0]);
      rebelHashesToRemoteIds.put(hash, remoteId);
    }
  }

  public static String getRemoteIdForHash(String hash) {
    return rebelHashesToRemoteIds.get(hash);
  }


  /**
   * Inner rather than static because it reads the enclosing client's sharedKey to decrypt. The
   * whole entity is read into memory at construction.
   */
  public class RemotingHttpResponse {
    private Map<String, String> headers;
    private byte[] content;

    public RemotingHttpResponse(HttpResponse response) throws IOException {
      content = EntityUtils.toByteArray(response.getEntity());

      // An empty body becomes null, so decryption, gunzip and the error path below are all skipped
      // for it.
      if (content.length == 0) {
        content = null;
      } else {
        consoleLog.debug("Content length: " + content.length, new Object[0]);
      }

      headers = new HashMap<String, String>();
      // Names are lowercased so lookups ignore case; a null name is kept as a null key, and for
      // repeated names the last value wins.
      HeaderIterator headerIterator = response.headerIterator();
      while (headerIterator.hasNext()) {
        Header h = headerIterator.nextHeader();
        String name = h.getName();
        if (name != null) {
          name = name.toLowerCase();
        }
        headers.put(name, h.getValue());
      }

      consoleLog.debug("Raw Headers: " + headers.toString(), new Object[0]);

      if (sharedKey != null) {
        String encryptedHeaders = headers.get("x-rebel-headers");
        if (encryptedHeaders != null) {
          // The decrypted map replaces the raw headers entirely; when no encrypted header arrives,
          // the raw lowercased headers stay in use.
          headers = decryptHeaders(encryptedHeaders);
          headers = caseInsensitiviseMapKeys(headers);
          consoleLog.debug("Decrypted Headers: " + headers.toString(), new Object[0]);
        }

        if (content != null) {
          try {
            // On DataLengthException the body is kept as received and still passed on to gunzip.
            content = sharedKey.decrypt(content);
          } catch (DataLengthException ex) {
            // content is left as received
          }
        }
      }

      if (content != null) {
        try {
          content = IoUtil.decodeGzip(content);
        } catch (IOException ex) {
          // A body that is not gzip is reported as a server error when an x-rebel-response header
          // exists, and as NO_REMOTING otherwise.
          if ("Not in GZIP format".equals(ex.getMessage())) {
            consoleLog.error("Unexpected response from server. Raw Headers: " + headers.toString(), new Object[0]);
            logFirstKB(content);
            if (getRebelResponse() != null) {
              throw RemotingException.fromServerResponse(getRebelResponse(), getResponseMessage(), getServerVersion());
            } else {
              throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING);
            }
          } else {
            consoleLog.error("Remoting error: " + ex.getMessage(), new Object[0]);
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, ex);
          }
        }
      }
    }

    private Map<String, String> decryptHeaders(String hex) {
      try {
        byte[] bytes = IoUtil.fromHex(hex);

        byte[] decBytes = sharedKey.decrypt(bytes);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decBytes));
        Map<String, String> headers = (Map<String, String>) in.readObject();
        in.close();
        return headers;
      } catch (Exception ex) {
        consoleLog.error("Failed to decrypt headers: " + ex.getMessage(), new Object[0]);
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, ex);
      }
    }

    /**
     * Logs up to 1024 bytes, as hex at debug level and as default-charset text at error level. Any
     * Throwable is swallowed, so logging cannot replace the exception thrown right after it.
     */
    private void logFirstKB(byte[] content) {
      try {
        consoleLog.error("Unexpected response from server. First kilobyte of content:", new Object[0]);

        byte[] firstKiloByte = new byte[Math.min(1024, content.length)];
        System.arraycopy(content, 0, firstKiloByte, 0, firstKiloByte.length);
        consoleLog.debug(IoUtil.toHex(firstKiloByte), new Object[0]);
        consoleLog.error(new String(firstKiloByte) + "\n", new Object[0]);
      } catch (Throwable t) {
      }
    }

    /**
     * Decrypted maps come from the server with arbitrary key case, so they are rebuilt with
     * lowercased keys to match the getters below.
     */
    private Map<String, String> caseInsensitiviseMapKeys(Map<String, String> headers) {
      Map<String, String> newHeaders = new HashMap<String, String>();
      for (Map.Entry<String, String> e : headers.entrySet()) {
        String key = e.getKey();
        if (key != null) {
          key = key.toLowerCase();
        }
        newHeaders.put(key, e.getValue());
      }
      return newHeaders;
    }

    public String getRebelResponse() {
      return headers.get("x-rebel-response");
    }

    /**
     * An empty or missing message falls back to the response code.
     */
    public String getResponseMessage() {
      String msg = headers.get("x-rebel-responsemessage");
      if (msg == null || msg.length() == 0) {
        return getRebelResponse();
      } else {
        return msg;
      }
    }

    public String getServerVersion() {
      return headers.get("x-rebel-version");
    }

    public String getTransactionId() {
      return headers.get("x-rebel-transactionid");
    }

    public String getDeploymentId() {
      return headers.get("x-rebel-deploymentid");
    }

    public String getRemotingVersion() {
      return headers.get("x-rebel-remotingversion");
    }
    
    /**
     * The name is lowercased to match the stored keys, and null is looked up as the null key.
     */
    public String getHeader(String name) {
        if (name == null) {
            return headers.get(null);
        }
        return headers.get(name.toLowerCase());
    }

    /**
     * Returns the live map, so changes made by callers affect later getter results.
     */
    public Map<String, String> getHeaders() {
      return headers;
    }

    public InputStream getResponseBody() {
      return new ByteArrayInputStream(content);
    }

  }
}
