/*
 * Sends transaction commands and file uploads to a remoting server as HTTP POST requests. The
 * request data travels in "x-rebel-*" headers, and file bytes travel as the body. A session starts
 * with beginTransaction, which derives an AES cipher, a salt and a MAC key from the password when
 * server authentication is configured. Uploads follow, then a commit or rollback. While that
 * cipher is set, the header map is serialized, encrypted and hex-encoded into one header, an HMAC
 * is attached, and the inner response class decrypts and gunzips replies in the same way. A static
 * map shared by all instances links SHA-1 hashes back to remote ids.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.a;
import com.talnolio.jrebel.remoting.util.c;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.DataLengthException;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Provides means for performing remoting operations.
 */
public class RemotingClient {
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingClient.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingClient.class);

  /**
   * Source of the random number behind the x-rebel-lsl header in addIdeLicenseHeader.
   */
  private final Random random = new Random();
  /**
   * Holds the encrypted serialized headers of this thread's latest request, written by
   * encryptHeaders, so the HMAC step that follows getEncryptedHeaders reads exactly the bytes that
   * were sent.
   */
  private final ThreadLocal<byte[]> encHeadersAsByteArray = new ThreadLocal<byte[]>();

  /**
   * Static and unsynchronized, so every client instance shares it; entries are only ever added,
   * never replaced or removed.
   */
  private static final Map<String, String> rebelHashesToRemoteIds = new HashMap<String, String>();

  protected final Transaction transaction;
  /**
   * Stays null until beginTransaction runs with server authentication on; once set, every request
   * and response path switches to encrypted mode, so begin must come before uploads, commit or
   * rollback.
   */
  private AESCipher sharedKey;
  private String salt;
  protected final HttpClientHelper httpClient;
  private KeyParameter macKey;
  private PasswordBasedSecurityHelper helper;

  /**
   * Only reads configuration and builds the HTTP helper; no network traffic happens until a
   * command is sent. Basic-auth user and password are passed as null when basic authentication is
   * off.
   */
  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;

    URL configUrl = transaction.getUrl();
    ProxySettings proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(configUrl);
    consoleLog.debug("Environment Opts proxy settings for URL ({}): {}", configUrl, proxySettings);

    RemoteServerConfiguration conf = transaction.getRemoteServer();

    boolean useHttpAuth = conf.isUseHttpBasicAuthentication();
    String httpAuthUsername = useHttpAuth ? conf.getHttpBasicAuthenticationUser() : null;
    String httpAuthPassword = useHttpAuth ? conf.getHttpBasicAuthenticationPassword() : null;
    httpClient = new HttpClientHelper(configUrl, httpAuthUsername, httpAuthPassword);
  }

  /**
   * Starts transaction. Must be called by caller.
   *
   * @return response returned by server.
   */
  public RemotingHttpResponse beginTransaction() {
    // Key material must exist before sendTransactionCommand runs, because that method checks
    // sharedKey to decide whether the begin request itself is encrypted.
    if (transaction.getRemoteServer().isUseServerAuthentication()) {
      consoleLog.debug("Using password security");
      calculateSharedKey(transaction.getRemoteServer().getServerAuthenticationPassword());
    }
    else {
      consoleLog.debug("Security is not enabled");
    }
    return sendTransactionCommand("begin");
  }

  /**
   * Calculates shared key from password.
   * @param pw Password
   */
  private void calculateSharedKey(String pw) {
    // The helper is kept in a field because every later request needs its generateHmac together
    // with the same macKey; the salt is sent with each request next to the MAC.
    helper = new PasswordBasedSecurityHelper(pw);
    sharedKey = helper.generateAESCipher();
    salt = helper.getSalt();
    macKey = helper.getMacKey();
  }

  /**
   * Commits the transaction. Transaction must have been already started.
   *
   * @return response returned by server.
   */
  public RemotingHttpResponse commitTransaction() {
    return sendTransactionCommand("commit");
  }

  /**
   * Rolls back the transaction.
   *
   * @return response returned by server.
   */
  public RemotingHttpResponse rollbackTransaction() {
    return sendTransactionCommand("rollback");
  }

  /**
   * Shuts down internal HTTP connections.
   */
  public void close() {
    httpClient.close();
  }

  /**
   * Sends a transaction command (begin, commit or rollback).
   *
   * @return response returned by server.
   */
  private RemotingHttpResponse sendTransactionCommand(String opName) {
    try {
      consoleLog.debug("Sending Transaction command: " + opName);

      BaseRemoteModule project = transaction.getProject();

      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-id", project.getConf().getRemoteId());
      headers.put("x-rebel-transaction", opName);
      headers.put("x-rebel-deploymentId", StringUtils.trimToEmpty(transaction.getDeploymentId()));
      headers.put("x-rebel-sessionId", project.getSessionId());

      // Only commit and rollback carry a transaction id; begin sends none.
      if ("commit".equals(opName) || "rollback".equals(opName)) {
        headers.put("x-rebel-transactionId", transaction.getId());
      }
      // Only begin sends the license signal, project name and plugin version. addIdeLicenseHeader
      // relies on x-rebel-sessionId having been put into the map above.
      if ("begin".equals(opName)) {
        addIdeLicenseHeader(headers);
        headers.put("x-rebel-project-name", transaction.getProject().getName());

        headers.put("x-rebel-version", JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion());
      }

      // In encrypted mode the whole map is replaced by the three-header encrypted form. The MAC
      // covers only the encrypted header bytes, since these commands carry no body, hence the null
      // argument.
      if (sharedKey != null) {
        headers = getEncryptedHeaders(headers);
        if (salt != null) {
          String mac = helper.generateHmac(encHeadersAsByteArray.get(),null,macKey);
          headers.put("x-rebel-salt",salt);
          headers.put("x-rebel-mac",mac);
        }
      }


      // Connection failures surface as CONNECTION_FAILURE from tryMakePostRequest, while an
      // IOException while reading the response in the RemotingHttpResponse constructor is caught
      // below as IO_EXCEPTION.
      HttpResponse response = tryMakePostRequest(headers);

      return new RemotingHttpResponse(response);
    }
    catch (IOException e) {
      consoleLog.error(transaction.getLoggingPrefix() + "Error occurred when sending the request to server: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Encodes the license state in the parity of x-rebel-lsl: licensed gives an even value,
   * unlicensed an odd one. For example, 37 licensed becomes 38, 42 unlicensed becomes 43, and 99
   * licensed becomes 100, so values range from 0 to 100. The signature is computed over
   * "lsl;sessionId". Project custom headers are merged last and can overwrite any key set earlier.
   */
  private void addIdeLicenseHeader(Map<String, String> headers) {

    int iv = random.nextInt(100);
    int ivFinal;

    boolean isLicensed = hasLicense();

    if (isLicensed) {
      ivFinal = (iv % 2 == 0) ? iv : iv + 1;
    }
    else {
      ivFinal = (iv % 2 != 0) ? iv : iv + 1;
    }

    headers.put("x-rebel-lsl", String.valueOf(ivFinal));

    String concatted = headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId");
    byte[] hash = c.a(concatted.getBytes());
    String signature = a.a(hash);
    headers.put("x-rebel-sig", signature);


    Map<String, String> customHeaders = transaction.getProject().getAdditionalHeaders();
    if (customHeaders != null) headers.putAll(customHeaders);
  }

  private boolean hasLicense() {
    // A missing status, such as before any licensing check has run, counts as unlicensed.
    LicensingStatus lastStatus = Watcher.getLastLicensingStatus();
    return lastStatus != null && lastStatus.isValidWithSeat();
  }


  /**
   * Kept separate so that a failure to reach the server is reported with a different error code
   * from failures while reading the reply.
   */
  private HttpResponse tryMakePostRequest(Map<String, String> headers) {
    try {
      return httpClient.makePostRequest(headers, null);
    }
    catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.CONNECTION_FAILURE, e.getMessage(), e);
    }
  }

  /**
   * The plain remote id stays inside the encrypted map, while the visible x-rebel-id carries only
   * its SHA-1. The hash is registered so getRemoteIdForHash can map it back to the plain id.
   */
  private Map<String, String> getEncryptedHeaders(Map<String, String> headers) {
    String originalId = transaction.getProject().getConf().getRemoteId();
    String remoteId = RSAHelper.getSha1(originalId);
    insertHashForRemoteId(remoteId, originalId);
    String encryptedHeaders = encryptHeaders(headers);
    Map<String, String> httpHeaders = new HashMap<String, String>();
    httpHeaders.put("x-rebel-request", "true");
    httpHeaders.put("x-rebel-id", remoteId);  // send the hash through the id field
    httpHeaders.put("x-rebel-headers", encryptedHeaders);
    return httpHeaders;
  }

  /**
   * Uses Java serialization of the HashMap, then AES encryption; the ciphertext is stored in the
   * thread-local for the MAC step before being returned as hex.
   */
  private String encryptHeaders(Map<String, String> headers) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(headers);
      oos.close();
      byte[] toSend = baos.toByteArray();
      consoleLog.debug("serialized " + Hex.toHexString(toSend));
      encHeadersAsByteArray.set(sharedKey.encrypt(toSend));
      return IoUtil.toHex(encHeadersAsByteArray.get());
    }
    catch (IOException e) {
      consoleLog.error("Failed to encrypt headers: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Uploads added or modified file to server. If file was removed, no data will be send.
   *
   * @return response returned by server.
   * @throws IOException if reading the response fails.
   */
  public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
    // Builds the plain header set for one changed file; encryption, if enabled, is applied further
    // down just as for transaction commands.
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
    headers.put("x-rebel-path", action.rebelFile.getRemotePath());
    headers.put("x-rebel-restype", action.rebelFile.getResType().toString());
    headers.put("x-rebel-transactionId", transaction.getId());
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    headers.put("x-rebel-deploymentId", transaction.getDeploymentId());

    // Only added, modified and deleted operations set x-rebel-optype; only add/change also sends
    // the source hash.
    if (action.opType == OpType.fileAdded || action.opType == OpType.fileModified) {
      headers.put("x-rebel-optype", "add/change");
      headers.put("x-rebel-hash", action.rebelFile.getSource().getHash());
    }
    else if (action.opType == OpType.fileDeleted) {
      headers.put("x-rebel-optype", "delete");
    }
    HttpResponse response;

    InputStream is = null;
    byte[] content = null;
    byte[] encHeaders = null;
    try {
      // A deletion sends no body. Other operations are gzipped first and encrypted afterwards, so
      // the receiver must decrypt before it gunzips.
      if (action.opType != OpType.fileDeleted) {
        is = action.rebelFile.getSource().getInputStream();
        content = IoUtil.encodeGzip(is);
      }

      if (sharedKey != null) {
        headers = getEncryptedHeaders(headers);
        if (content != null) {
          content = sharedKey.encrypt(content);
        }
        // Here the MAC covers both the encrypted header bytes and the encrypted body.
        if (salt != null) {
          String mac = helper.generateHmac(encHeadersAsByteArray.get(),content,macKey);
          headers.put("x-rebel-salt",salt);
          headers.put("x-rebel-mac",mac);
        }
      }
      response = httpClient.makePostRequest(headers, content);
    }
    catch (IOException e) {
      consoleLog.error("Remoting - file upload failed: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
    finally {
      // Closes the source stream on success and failure alike; is stays null for deletions, which
      // closeQuietly tolerates.
      IOUtils.closeQuietly(is);
    }
    return new RemotingHttpResponse(response);
  }

  /**
   * The first remote id registered for a hash wins; a later call with the same hash leaves the
   * existing entry untouched.
   */
  public static void insertHashForRemoteId(String hash, String remoteId) {
    if (getRemoteIdForHash(hash) == null) {
      log.trace("Remote id " + remoteId + " has hash " + hash);
      rebelHashesToRemoteIds.put(hash, remoteId);
    }
  }

  public static String getRemoteIdForHash(String hash) {
    return rebelHashesToRemoteIds.get(hash);
  }


  /**
   * Provides convenience for reading content and headers from HttpResponse
   */
  public class RemotingHttpResponse {
    /**
     * Keys are stored lower-cased so the fixed-name getters and getHeader can look them up
     * regardless of the server's casing.
     */
    private Map<String, String> headers;
    private byte[] content;


    /**
     * Processing order is fixed: read the body, collect the raw headers, decrypt the headers,
     * decrypt the body, then gunzip. An empty body becomes null and skips the last two steps.
     */
    public RemotingHttpResponse(HttpResponse response) throws IOException {
      content = EntityUtils.toByteArray(response.getEntity());
      if (content.length == 0) content = null;
      else {
        consoleLog.debug("Content length: " + content.length);
      }

      headers = new HashMap<String, String>();
      for (HeaderIterator iter = response.headerIterator(); iter.hasNext(); ) {
        Header header = iter.nextHeader();
        // Lower-cases each header name. If a name repeats, only its last value is kept.
        final String headerName = (header.getName() != null ? header.getName().toLowerCase() : null);
        headers.put(headerName, header.getValue());
      }

      consoleLog.debug("Raw Headers: " + headers.toString());

      if (sharedKey != null) {
        String encryptedHeaders = headers.get("x-rebel-headers");
        if (encryptedHeaders != null) {
          // The decrypted map replaces the raw HTTP headers entirely, so plain transport headers
          // can no longer be read after this point.
          headers = decryptHeaders(encryptedHeaders);
          headers = caseInsensitiviseMapKeys(headers);
          consoleLog.debug("Decrypted Headers: " + headers.toString());
        }
        if (content != null) {
          try {
            // A DataLengthException is taken to mean the body was not encrypted, and the bytes are
            // left unchanged for the gzip step.
            content = sharedKey.decrypt(content);
          }
          catch (DataLengthException e) {
            // Content was not encrypted
          }
        }
      }


      if (content != null) {
        try {
          // Every non-empty body is expected to be gzip. When it is not, the first kilobyte is
          // logged and the code throws: a server error built from x-rebel-response, message and
          // version if that header is present, otherwise NO_REMOTING.
          content = IoUtil.decodeGzip(content);
        }
        catch (IOException e) {
          if ("Not in GZIP format".equals(e.getMessage())) {
            consoleLog.error("Unexpected response from server. Raw Headers: " + headers.toString());
            logFirstKB(content);
            if (getRebelResponse() != null) {
              throw RemotingException.fromServerResponse(getRebelResponse(), getResponseMessage(), getServerVersion());
            }
            else {
              throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING);
            }
          }
          else {
            consoleLog.error("Remoting error: " + e.getMessage());
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
          }
        }
      }
    }

    /**
     * Deserialization resolves only String and Map classes from java.util; any other class raises
     * InvalidClassException. That exception, like any decryption failure, is rethrown as
     * IO_EXCEPTION.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> decryptHeaders(String encryptedHeaders) {
      try {
        byte[] bytesHeaders = IoUtil.fromHex(encryptedHeaders);
        byte[] decrypted = sharedKey.decrypt(bytesHeaders);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decrypted)) {
          @Override
          protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            Class<?> cls = super.resolveClass(desc);
            if (cls == String.class || (Map.class.isAssignableFrom(cls) && cls.getName().startsWith("java.util."))) {
              return cls;
            }
            throw new InvalidClassException(desc.getName(), "Unexpected class in response headers");
          }
        };
        Map<String, String> h = (Map<String, String>) ois.readObject();
        ois.close();
        return h;
      }
      catch (Exception e) {
        consoleLog.error("Failed to decrypt headers: " + e.getMessage());
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
      }

    }

    /**
     * Logs up to 1024 bytes, as hex at debug level and as text in the platform charset at error
     * level. Any failure is swallowed so the exception thrown afterwards is the one that reaches
     * the caller.
     */
    private void logFirstKB(byte[] content) {
      try {
        consoleLog.error("Unexpected response from server. First kilobyte of content:");
        byte[] kb = new byte[Math.min(1024, content.length)];
        System.arraycopy(content, 0, kb, 0, kb.length);
        consoleLog.debug(IoUtil.toHex(kb));
        consoleLog.error(new String(kb) + "\n");
      }
      catch (Throwable e) { /* nothing to do really */ }
    }

    /**
     * Null keys are kept as they are. If two keys differ only in case, which value survives
     * depends on the map's iteration order.
     */
    private Map<String, String> caseInsensitiviseMapKeys(Map<String, String> headers) {
      Map<String, String> ciMap = new HashMap<String, String>();
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        String key = entry.getKey();
        if (key != null) key = key.toLowerCase();
        ciMap.put(key, entry.getValue());
      }
      return ciMap;
    }

    /**
     * Reads the lower-cased key from either the raw headers or the decrypted ones, depending on
     * encryption mode.
     */
    public String getRebelResponse() {
      return headers.get("x-rebel-response");
    }

    public String getResponseMessage() {
      String responseMessage = headers.get("x-rebel-responsemessage");
      if (responseMessage == null || responseMessage.length() == 0) {
        // Sometimes this is not set, so just use response code as message.
        responseMessage = getRebelResponse();
      }
      return responseMessage;
    }

    public String getServerVersion() {
      return headers.get("x-rebel-version");
    }

    /**
     * Filled in from the response headers; sendTransactionCommand sends this id on commit and
     * rollback.
     */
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
     * The key is lower-cased to match how headers were stored; a null key looks up a header whose
     * name was null.
     */
    public String getHeader(String key) {
      if (key != null) {
        return headers.get(key.toLowerCase());
      }
      else {
        return headers.get(null);
      }
    }

    public Map<String, String> getHeaders() {
      return headers;
    }

    /**
     * content is null when the server returned an empty body; otherwise it holds the decrypted,
     * gunzipped bytes.
     */
    public InputStream getResponseBody() {
      return new ByteArrayInputStream(content);
    }
  }

}
