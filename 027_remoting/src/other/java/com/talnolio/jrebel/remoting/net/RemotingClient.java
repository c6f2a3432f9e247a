/*
 * Drives the client side of a remote transaction over HTTP POST through HttpClientHelper: begin,
 * per-file uploads, then commit or rollback, each described by x-rebel-* headers. When the project
 * has a private key, beginTransaction first performs an RSA-signed handshake that yields an AES
 * shared key. From then on, request headers are serialized and encrypted into one header, and
 * upload payloads are gzipped and then encrypted. RemotingHttpResponse decrypts and gunzips
 * replies with the same key, so beginTransaction must run before uploads or commit for encryption
 * to apply.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.c;
import com.talnolio.jrebel.remoting.util.d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.CryptoException;

/**
 * Sends the resources to the remote application.
 */
public class RemotingClient {

  /**
   * Sent with every transaction command as x-rebel-remotingVersion.
   */
  public static final String REMOTING_VERSION = "2";

  protected final Transaction transaction;
  protected final HttpClientHelper httpClient;
  protected final Logger log;

  private final Random r = new Random();
  /**
   * Null until a handshake succeeds; once set, outgoing headers and payloads are encrypted and
   * RemotingHttpResponse expects encrypted replies.
   */
  private AESCipher sharedKey;

  public RemotingClient(Transaction transaction) {
    log = transaction.getLogger();
    this.transaction = transaction;
    Project pr = transaction.getProject();

    EnvironmentOptions opts = pr.getEnvironmentOptions();
    if (opts == null) {
      log.debug("Environment Opts is NULL");
    }
    // Without environment options no proxy is used; otherwise the proxy is chosen for this
    // transaction's URL.
    ProxySettings proxySettings = opts != null ? opts.getProxySettings(transaction.getUrl()) : null;

    httpClient = new HttpClientHelper(transaction.getUrl(), pr.getUsername(), pr.getPassword(), proxySettings, transaction.getLogger());
  }

  public RemotingHttpResponse beginTransaction() {
    byte[] privatekey = transaction.getProject().getPrivateKey();
    // The handshake runs at most once per client, and a later begin on the same instance reuses
    // the shared key; without a private key nothing is encrypted.
    if (privatekey != null && sharedKey == null) {
      log.debug("Using security");
      try {
        log.debug("Public key: " + IoUtil.toHex(transaction.getProject().getConf().getPublicKey()));
      } catch (Exception e) {
        log.debug("Could not retrieve public key. " + e.toString());
        // ignore
      }
      performHandshake(privatekey);
    }
    else {
      log.debug("Security is not enabled");
    }
    return sendTransactionCommand("begin");
  }

  public RemotingHttpResponse commitTransaction() {
    return sendTransactionCommand("commit");
  }

  public RemotingHttpResponse rollbackTransaction() {
    return sendTransactionCommand("rollback");
  }

  // Security handshake methods
  private void performHandshake(byte[] privatekey) {
    // The server is given the SHA-1 of the remote id, and an RSA signature over that hash's UTF-8
    // bytes lets it check that the caller holds the private key.
    log.debug("Performing handshake");
    try {
      String rebelId = RSAHelper.getSha1(transaction.getProject().getConf().getRemoteId());
      byte[] plaintextBytes = rebelId.getBytes("UTF-8");
      byte[] signatureBytes = RSAHelper.sign(plaintextBytes, privatekey);
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-request", "true");
      headers.put("x-rebel-id", rebelId);
      headers.put("x-rebel-signature", IoUtil.toHex(signatureBytes));

      HttpResponse res = httpClient.makePostRequest(headers);

      Header jrresponse = res.getFirstHeader("x-rebel-response");

      // A reply without x-rebel-response is reported as NO_REMOTING, not as a handshake error.
      if (jrresponse == null) {
        throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING,
                "JRebel Remoting did not respond. The server is up, but is JRebel Remoting enabled? " +
                        "The remote server must be started with -Drebel.remoting_plugin=true JVM argument.");
      }

      String response = jrresponse.getValue();

      // Check result of handshake
      if (!response.equals("HANDSHAKE_OK")) {
        // Each known error value maps to its own error code; any other value becomes the message
        // of an ERR_UNKNOWN exception.
        if (response.equals("ERR_SIGNATURE_ERROR")) {
          throw new RemotingException(RemotingException.ErrorCode.ERR_SIGNATURE_ERROR, "Signature not accepted");
        }
        else if (response.equals("ERR_UNKNOWN_REBEL_ID")) {
          throw new RemotingException(RemotingException.ErrorCode.ERR_OLD_VERSION, "Old JRebel on server side");
        }
        else if (response.equals("ERR_UNKNOWN_REBEL_HASH")) {
          throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN,
                  "Cannot find such project on the remote server. Maybe it is not deployed, or project's id in rebel-remote.xml file is different.");
        }
        else {
          throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN, response);
        }
      }

      // get the shared key
      String hexKey = res.getFirstHeader("x-rebel-key").getValue();
      // The AES key arrives hex-encoded and RSA-encrypted in x-rebel-key and is decrypted with the
      // same private key used for signing.
      byte[] encryptedKey = IoUtil.fromHex(hexKey);

      // decrypt shared key
      byte[] decrypted = RSAHelper.decrypt(encryptedKey, privatekey);
      sharedKey = new AESCipher(decrypted);

      log.debug("Handshake successful");
    }
    catch (CryptoException e) {
      throw new RemotingException(RemotingException.ErrorCode.CRYPTO_EXCEPTION, "Handshake failed", e);
    }
    catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, "Unexpected IO Exception", e);
    }
  }

  /**
   * Begin, commit and rollback share this header set; any IOException, including one from parsing
   * the reply, is wrapped as a RemotingException.
   */
  private RemotingHttpResponse sendTransactionCommand(String command) {
    try {
      log.debug("Sending Transaction command: " + command);
      Project project = transaction.getProject();
      Map<String, String> headers = new HashMap<String, String>();

      headers.put("x-rebel-id", project.getConf().getRemoteId());
      headers.put("x-rebel-transaction", command);
      String deplId = transaction.getDeploymentId();
      if (deplId == null) {
        // A missing deployment id is sent as an empty value, so the header is always present.
        deplId = "";
      }
      headers.put("x-rebel-deploymentId", deplId);

      headers.put("x-rebel-sessionId", project.getSessionId());
      headers.put("x-rebel-remotingVersion", REMOTING_VERSION);

      // Begin is sent without a transaction id; only commit and rollback carry one.
      if (command.equals("commit") || command.equals("rollback")) {
        headers.put("x-rebel-transactionId", transaction.getId());
      }

      if (command.equals("begin") && transaction.getProject().isUsingIDELicense()) {
        // The parity follows the licence state: licensed bumps odd values to even and unlicensed
        // bumps even values to odd, so 37 becomes 38 when licensed, 42 becomes 43 when not, and 99
        // can become 100.
        int randomNum = r.nextInt(100);

        if (transaction.getProject().hasLicense()) {
          randomNum = ((randomNum % 2) == 0) ? randomNum : (randomNum + 1);
        }
        else {
          randomNum = ((randomNum % 2) != 0) ? randomNum : (randomNum + 1);
        }

        headers.put("x-rebel-lsl", String.valueOf(randomNum));

        // The signature is built from the lsl value and the session id joined by a semicolon, so
        // both headers must be set before this line.
        byte[] hash = c.a((headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId")).getBytes());
        headers.put("x-rebel-sig", d.a(hash));
        // Additional headers are merged after the signature and can replace any header set above,
        // including the signed ones.
        Map<String, String> additionalHeaders = transaction.getProject().getAdditionalHeaders();
        if (additionalHeaders != null)
            headers.putAll(additionalHeaders);
      }

      // Encryption comes last so it wraps every header chosen above, including the additional
      // ones.
      if (sharedKey != null) {
        headers = getEncryptedHeaders(headers);
      }

      HttpResponse response = httpClient.makePostRequest(headers);
      return new RemotingHttpResponse(response);
    }
    catch (IOException e) {
      throw new RemotingException("Error occurred when sending the request to server: " + e.getMessage(), e);
    }
  }

  /**
   * Unlike in transaction commands, the deployment id is put as is, and the reply is parsed
   * outside the try, so an IOException from parsing reaches the caller unwrapped.
   */
  public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
    headers.put("x-rebel-path", action.rebelFile.getRemotePath());
    headers.put("x-rebel-restype", action.rebelFile.getResType().toString());
    headers.put("x-rebel-transactionId", transaction.getId());
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    headers.put("x-rebel-deploymentId", transaction.getDeploymentId());

    // Add and modify share one optype and send the source hash; a delete sends neither a hash nor
    // a body.
    if (action.opType == OpType.fileAdded || action.opType == OpType.fileModified) {
      headers.put("x-rebel-optype", "add/change");
      headers.put("x-rebel-hash", action.rebelFile.getSource().getHash());
    }
    else if (action.opType == OpType.fileDeleted) {
      headers.put("x-rebel-optype", "delete");
    }
    InputStream fileStream = null;

    byte[] payload = null;

    HttpResponse response = null;
    try {
      if (action.opType != OpType.fileDeleted) {
        fileStream = action.rebelFile.getSource().getInputStream();
        // The file is gzipped before encryption, and RemotingHttpResponse undoes these steps in
        // reverse order for replies.
        payload = IoUtil.encodeGzip(fileStream);
      }

      if (sharedKey != null) {
        headers = getEncryptedHeaders(headers);

        if (payload != null) {
          payload = sharedKey.encrypt(payload);
        }
      }

      response = httpClient.makePostRequest(headers, payload);
    }
    catch (IOException e) {
      throw new RemotingException("Uploading file failed", e);
    } finally {
      // Runs on both success and failure; for deletes the stream is still null here.
      IoUtil.closeStream(fileStream);
    }
    return new RemotingHttpResponse(response);
  }

  // Headers are encrypted and put in a separate x-rebel-headers header
  private Map<String, String> getEncryptedHeaders(Map<String, String> headers) {
    // Replaces the whole header set with three headers: a request flag, the hashed id also used in
    // the handshake, and the encrypted original map, so ids and paths are not sent as plain
    // headers.
    String rebelId = RSAHelper.getSha1(transaction.getProject().getConf().getRemoteId());
    String encryptedHeaders = encryptHeaders(headers);
    Map<String, String> returnHeaders = new HashMap<String, String>();
    returnHeaders.put("x-rebel-request", "true");
    returnHeaders.put("x-rebel-id", rebelId);
    returnHeaders.put("x-rebel-headers", encryptedHeaders);
    
    return returnHeaders;
  }

  // serialize the map and encrypt it
  private String encryptHeaders(Map<String, String> headers) {
    // Serializes the map with Java object serialization, AES-encrypts the bytes with the shared
    // key and hex-encodes them to fit in a header value.
    try {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bout);
        oos.writeObject(headers);
        oos.close();
      
        return IoUtil.toHex(sharedKey.encrypt(bout.toByteArray()));
    }
    catch (IOException e) {
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, "Failed to encrypt headers", e);
    }
  }

  // decrypt the headers and deserialize the map
  private Map<String, String> decryptHeaders(String hexHeaders) {
    // Reverses encryptHeaders by hex-decoding, AES-decrypting and deserializing; both I/O and
    // unknown-class failures become IO_EXCEPTION.
    try {
        byte[] encryptedHeaders = IoUtil.fromHex(hexHeaders);
        byte[] decryptedRaw = sharedKey.decrypt(encryptedHeaders);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decryptedRaw));
        Map<String, String> decryptedMap = (Map<String, String>) ois.readObject();
        ois.close();
        return decryptedMap;

    }
    catch (IOException e) {
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, "Failed to decrypt headers", e);
    }
    catch (ClassNotFoundException e) {
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, "Failed to decrypt headers", e);
    }

  }

  /**
   * An inner class, so it can read the client's logger and shared key; it buffers the whole entity
   * and decodes headers and body during construction.
   */
  public class RemotingHttpResponse {
    private Map<String, String> headers;
    private byte[] content;

    public RemotingHttpResponse(HttpResponse response) throws IOException {
      content = EntityUtils.toByteArray(response.getEntity());
      log.debug("Content length: " + content.length);

      // An empty body becomes null, so the decrypt and gunzip steps below are skipped.
      if (content.length == 0) {
        content = null; // no content
      }

      headers = new HashMap<String, String>();
      HeaderIterator it = response.headerIterator();
      // Names are lower-cased so the getters can look them up by fixed keys; for a repeated header
      // only the last value is kept.
      while (it.hasNext()) {
        Header header = (Header) it.next();
        String name = header.getName();
        if (name != null)
          name = name.toLowerCase();
        headers.put(name, header.getValue());
      }
      log.debug("Raw Headers: " + headers.toString());

      if (sharedKey != null) {
        // With encryption, the plain headers are replaced by the map stored in x-rebel-headers,
        // whose keys are lower-cased again because they come straight from the deserialized map.
        headers = decryptHeaders(headers.get("x-rebel-headers"));
        headers = caseInsensitiviseMapKeys(headers);
        log.debug("Decrypted Headers: " + headers.toString());

        if (content != null) {
          // Decryption comes before gunzip, the reverse of uploadFile, which gzips before
          // encrypting.
          content = sharedKey.decrypt(content);
        }
      }

      if (content != null) {
          try {
              content = IoUtil.decodeGzip(content);
          }
          catch (IOException e) {
              // A body that is not gzip has up to its first 1024 bytes logged as hex and as text,
              // so a 300-byte body logs all 300, and it is reported as NO_REMOTING; any other
              // gunzip error becomes IO_EXCEPTION.
              if ("Not in GZIP format".equals(e.getMessage())) {
                  log.debug("First kilobyte of content:");
                  try {
                      byte [] firstKbOfContent = new byte[Math.min(1024, content.length)];
                      System.arraycopy(content, 0, firstKbOfContent, 0, firstKbOfContent.length);
                      log.debug(IoUtil.toHex(firstKbOfContent));
                      log.debug(new String(firstKbOfContent));
                  }
                  catch (Throwable useException) {
                      // ignore
                  }
                  throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING,
                          "JRebel Remoting did not respond. The server is up, but is JRebel Remoting enabled? " +
                                  "The remote server must be started with -Drebel.remoting_plugin=true JVM argument.");
              }

              throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e.getMessage(), e);
          }
      }
    }

    // Lower-cases the keys so that header lookups are case-insensitive.
    private Map<String, String> caseInsensitiviseMapKeys(Map<String, String> headers) {
      Map<String, String> ret = new HashMap<String, String>();
      for(Map.Entry<String, String> entry : headers.entrySet()) {
        String lowerCasedKey = entry.getKey();
        if (lowerCasedKey != null) {
          lowerCasedKey = lowerCasedKey.toLowerCase();
        }
        ret.put(lowerCasedKey, entry.getValue());

      }

      return ret;
    }

    public String getRebelResponse() {
      return headers.get("x-rebel-response");
    }

    public String getResponseMessage() {
      String message = headers.get("x-rebel-responsemessage");
      // Falls back to x-rebel-response when the message header is missing or empty.
      if (message == null || message.length() == 0) {
        message = getRebelResponse();
      }
      return message;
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
     * Lower-cases the name to match the stored keys; a null name looks up a null key.
     */
    public String getHeader(String name) {
      if (name == null) {
        return headers.get(name);
      }
      return headers.get(name.toLowerCase());
    }

    public Map<String, String> getHeaders() {
      return headers;
    }
    
    public InputStream getResponseBody() {
      return new ByteArrayInputStream(content);
    }
  }
}
