/*
 * Talks to a remote server for one transaction. It sends begin, commit and rollback commands,
 * single-file uploads and batch uploads as HTTP POSTs through HttpClientHelper, and wraps each
 * reply in RemotingHttpResponse. When server authentication is configured, the plain request
 * headers are serialized and encrypted, and any payload is gzipped and then encrypted. An HMAC
 * over these bytes is sent with a short set of envelope headers, and replies are decrypted and
 * gunzipped in reverse. A static table maps the SHA-1 hash of each remote id sent in an envelope
 * back to that id, and all instances share it.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.ExtendedHMac;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.HexUtil;
import com.talnolio.jrebel.remoting.util.Sha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

@SuppressWarnings("ALL")
public class RemotingClient {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingClient.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingClient.class);
  /**
   * Shared by every client of this class. Entries are only added, and the first id stored for a
   * hash is kept.
   */
  private static final Map<String, String> rebelHashesToRemoteIds = new HashMap<String, String>();

  protected final Transaction transaction;
  protected final HttpClientHelper httpClient;

  private final Random random = new Random();

  /**
   * Null when server authentication is off, and every encryption and decryption step is skipped in
   * that case.
   */
  private final PasswordBasedSecurityHelper encryptionKey;

  /** Creates a new remoting client associated with the given transaction. */
  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;

    URI url = transaction.getUrl();
    // The proxy lookup is used only for this debug line; the HTTP client is built from the
    // configuration.
    consoleLog.debug("Environment Opts proxy settings for URL ({}): {}", url, proxyHost(url));

    RemoteServerConfiguration conf = transaction.getRemoteServer();
    this.httpClient = new HttpClientHelper(conf);
    this.encryptionKey = getEncryptionKey(conf);
  }

  private HttpHost proxyHost(URI url) {
    return JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider().getProxyFor(url);
  }

  private PasswordBasedSecurityHelper getEncryptionKey(RemoteServerConfiguration conf) {
    if (conf.isUseServerAuthentication()) {
      consoleLog.debug("Using password security");
      return new PasswordBasedSecurityHelper(conf.getServerAuthenticationPassword());
    }
    consoleLog.debug("Security is not enabled");
    return null;
  }

  /** Sends a transaction begin request to the modules. */
  public RemotingHttpResponse beginTransaction() {
    return sendTransactionCommand("begin");
  }

  /** Sends a transaction commit request to the modules. */
  public RemotingHttpResponse commitTransaction() {
    return sendTransactionCommand("commit");
  }

  /** Sends a transaction rollback request to the modules. */
  public RemotingHttpResponse rollbackTransaction() {
    return sendTransactionCommand("rollback");
  }


  public void close() {
    httpClient.close();
  }

  private RemotingHttpResponse sendTransactionCommand(String command) {
    try {
      consoleLog.debug("Sending Transaction command: " + command);
      BaseRemoteModule project = transaction.getProject();

      Map<String, String> headers = new HashMap<String, String>();

      headers.put("x-rebel-id", project.getConf().getRemoteId());
      headers.put("x-rebel-transaction", command);

      // trimToEmpty sends an empty string rather than null when there is no deployment id.
      headers.put("x-rebel-deploymentId", StringUtils.trimToEmpty(transaction.getDeploymentId()));
      headers.put("x-rebel-sessionId", project.getSessionId());

      // Only commit and rollback name the transaction being finished; begin is sent without one.
      if (command.equals("commit") || command.equals("rollback")) {
        headers.put("x-rebel-transactionId", transaction.getId());
      }
      if (command.equals("begin")) {
        // This must run after the session id is put above, because the signature in
        // addIdeLicenseHeader reads the id from this map.
        addIdeLicenseHeader(headers);
        headers.put("x-rebel-project-name", transaction.getProject().getName());
        headers.put("x-rebel-version", JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion());
      }

      // With security on, the whole header map is replaced by the encrypted envelope. The HMAC
      // then covers only the encrypted headers, because commands carry no payload.
      if (encryptionKey != null) {
        EncryptionContext enc = new EncryptionContext(encryptionKey, transaction, headers);
        headers = enc.complete();
      }

      ClassicHttpResponse httpResponse = tryMakePostRequest(headers);
      return new RemotingHttpResponse(httpResponse);
    } catch (IOException e) {
      // An IOException here comes from serializing headers or from reading the response. Failures
      // of the POST itself become CONNECTION_FAILURE in tryMakePostRequest.
      String errorMessage = transaction.getLoggingPrefix() + "Error occurred when sending the request to server: " + e.getMessage();
      consoleLog.error(errorMessage);
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  private void addIdeLicenseHeader(Map<String, String> headers) {
    // time is between 0 and 99, and its parity is then forced: even when the license is valid, odd
    // when it is not.
    int time = random.nextInt(100);
    int lsl;

    if (hasLicense()) {
      // Example: time 7 becomes 8 when licensed and stays 7 when not. Time 99 becomes 100 when
      // licensed, so lsl ranges from 0 to 100.
      lsl = (time % 2 == 0) ? time : time + 1;
    } else {
      lsl = (time % 2 != 0) ? time : time + 1;
    }
    headers.put("x-rebel-lsl", String.valueOf(lsl));
    // The signature is the hex SHA-256 of lsl, a semicolon and the session id, such as "8;"
    // followed by the id. The string is encoded with the platform default charset.
    String lslPlusSessionId = headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId");
    byte[] lslPlusSessionIdInBytes = lslPlusSessionId.getBytes();
    headers.put("x-rebel-sig", HexUtil.toHex(Sha256.digest(lslPlusSessionIdInBytes)));
    // Project-supplied headers are added last and can overwrite any header set earlier, including
    // lsl and sig.
    Map<String, String> additionalHeaders = transaction.getProject().getAdditionalHeaders();
    if (additionalHeaders != null) {
      headers.putAll(additionalHeaders);
    }
  }

  private boolean hasLicense() {
    return Watcher.getLastLicensingStatus().isValid();
  }

  private ClassicHttpResponse tryMakePostRequest(Map<String, String> headers) {
    try {
      // Commands are always sent without a body, so HttpClientHelper sends an empty entity.
      return httpClient.makePostRequest(headers, null);
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.CONNECTION_FAILURE, e.getMessage(), e);
    }
  }

  /**
   * Builds the encrypted envelope for one request. The constructor encrypts the headers and starts
   * the HMAC, so any payload must be encrypted before complete finalizes the MAC.
   */
  static private class EncryptionContext {

    private final PasswordBasedSecurityHelper key;
    private final Transaction transaction;
    private final ExtendedHMac hmac;
    private final byte[] encHeaders;

    EncryptionContext(PasswordBasedSecurityHelper key, Transaction transaction, Map<String, String> headers) throws IOException {
      this.key = key;
      this.transaction = transaction;
      this.encHeaders = encryptHeaders(headers);
      // The MAC is fed the encrypted header bytes first and then each encrypted payload, so it
      // covers both.
      this.hmac = key.hmacSHA256();
      this.hmac.update(encHeaders);
    }

    /**
     * Encrypts the already gzipped bytes and adds the ciphertext to the running HMAC. A call made
     * after complete is not covered by the MAC that was sent.
     */
    byte[] encryptPayload(byte[] payload) throws IOException {
      byte[] enc = key.getCipher().encrypt(payload);
      hmac.update(enc);
      return enc;
    }

    /**
     * Returns a new map that holds only the envelope headers. The original headers reach the
     * server only inside x-rebel-headers.
     */
    Map<String, String> complete() {
      String id = transaction.getProject().getConf().getRemoteId();
      // The remote id is sent as its SHA-1 hash and recorded in the static table, so the hash can
      // be mapped back to the id.
      String idSign = RSAHelper.getSha1(id);
      insertHashForRemoteId(idSign, id);

      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-request", "true");
      headers.put("x-rebel-id", idSign);
      headers.put("x-rebel-salt", key.getSalt());
      headers.put("x-rebel-headers", IoUtil.toHex(encHeaders));
      headers.put("x-rebel-mac", Hex.toHexString(hmac.doFinal()));
      return headers;
    }

    /**
     * Java-serializes the header map and encrypts the bytes with the key's cipher. decryptHeaders
     * reverses these steps for replies.
     */
    private byte[] encryptHeaders(Map<String, String> headers) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(bout)) {
        oos.writeObject(headers);
      }
      byte[] serializedHeaders = bout.toByteArray();
      log.debug("serialized headers " + Hex.toHexString(serializedHeaders));
      return key.getCipher().encrypt(serializedHeaders);
    }
  }

  /**
   * Metadata headers are added before encryption, so with security on they travel inside the
   * encrypted headers.
   */
  public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
    Map<String, String> headers = commonUploadHeaders();
    action.addMetadataHeaders(headers);

    try {
      byte[] bytesToUpload = null;
      // A deleted file has no content, so nothing is read and the request goes out with an empty
      // body.
      if (action.opType != OpType.fileDeleted) {
        try (InputStream content = action.rebelFile.getSource().getInputStream()) {
          // encode the content.
          bytesToUpload = IoUtil.encodeGzip(content);
        }
      }

      // encode remote payload and add headers
      if (encryptionKey != null) {
        EncryptionContext context = new EncryptionContext(encryptionKey, transaction, headers);
        if (bytesToUpload != null) {
          bytesToUpload = context.encryptPayload(bytesToUpload);
        }
        headers = context.complete();
      }

      // Unlike a command request, a failed upload POST is reported as IO_EXCEPTION rather than
      // CONNECTION_FAILURE.
      ClassicHttpResponse httpResponse = httpClient.makePostRequest(headers, bytesToUpload);
      return new RemotingHttpResponse(httpResponse);
    } catch (IOException e) {
      consoleLog.error("Remoting - file upload failed: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Sends a prepared batch with the x-rebel-batch flag. The bytes are always gzipped, and with
   * security on they are also encrypted and added to the MAC before the envelope is built.
   */
  public RemotingHttpResponse uploadBatch(byte[] bytesToUpload) {
    Map<String, String> headers = commonUploadHeaders();
    headers.put("x-rebel-batch", "true");

    try {
      // encode the content.
      bytesToUpload = IoUtil.encodeGzip(bytesToUpload);

      // encode remote payload and add headers
      if (encryptionKey != null) {
        EncryptionContext context = new EncryptionContext(encryptionKey, transaction, headers);
        bytesToUpload = context.encryptPayload(bytesToUpload);
        headers = context.complete();
      }

      ClassicHttpResponse httpResponse = httpClient.makePostRequest(headers, bytesToUpload);
      return new RemotingHttpResponse(httpResponse);
    } catch (IOException e) {
      consoleLog.error("Remoting - file upload failed: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Headers shared by file and batch uploads, identifying the project, transaction, session and
   * deployment.
   */
  @NotNull
  private Map<String, String> commonUploadHeaders() {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
    headers.put("x-rebel-transactionId", transaction.getId());
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    headers.put("x-rebel-deploymentId", transaction.getDeploymentId());
    return headers;
  }

  /**
   * An inner class, so it can use the enclosing client's key and transaction when it decodes the
   * reply.
   */
  public class RemotingHttpResponse {

    private final Map<String, String> headers;
    private final byte[] content;

    public RemotingHttpResponse(ClassicHttpResponse httpResponse) throws IOException {
      // Headers must be parsed first, because on a bad body parseContent reads them through
      // getRebelResponse and the related getters to build its exception.
      headers = parseHeaders(httpResponse);
      content = parseContent(httpResponse, headers);
    }

    @Nullable
    private byte[] parseContent(ClassicHttpResponse httpResponse, Map<String, String> rawHeaders) throws IOException {
      // Empty content is returned as is; non-empty content is expected to be gzipped.
      byte[] decryptedContent = getDecryptedContent(httpResponse);

      if (decryptedContent.length > 0) {
        try {
          return IoUtil.decodeGzip(decryptedContent);
        } catch (IOException e) {
          // Detects a non-gzip body by the exception's message text. Such a reply is logged; if
          // the server sent x-rebel-response it becomes a server error, otherwise NO_REMOTING.
          if ("Not in GZIP format".equals(e.getMessage())) {
            consoleLog.error("Requested URL: " + transaction.getUrl());
            consoleLog.error("Unexpected response from server. Raw Headers: " + rawHeaders.toString());
            logFirstKB(decryptedContent);

            String response = getRebelResponse();
            if (response != null) {
              throw RemotingException.fromServerResponse(response, getResponseMessage(), getServerVersion());
            } else {
              throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING);
            }
          } else {
            consoleLog.error("Remoting error: " + e.getMessage());
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
          }
        }
      }

      return decryptedContent;
    }

    @Nullable
    private byte[] getDecryptedContent(ClassicHttpResponse httpResponse) throws IOException {
      HttpEntity httpEntity = httpResponse.getEntity();
      byte[] responseContent = HttpClientHelper.toByteArray(httpEntity);
      if (responseContent.length > 0) {
        consoleLog.debug("Content length: " + responseContent.length);
        // A decryption failure is ignored and the raw bytes are returned. That way a plain reply,
        // such as an error page, still reaches the gzip check and its error reporting.
        if (encryptionKey != null) {
          try {
            return encryptionKey.getCipher().decrypt(responseContent);
          } catch (Exception e) {
            consoleLog.debug("remoting content decryption failed. incorrect password?");
            // decryption error, but we will try to interpret the response anyway
          }
        }
      }
      return responseContent;
    }

    private Map<String, String> parseHeaders(ClassicHttpResponse httpResponse) {
      Map<String, String> rawHeaders = getLowercaseHeaders(httpResponse);
      consoleLog.debug("Raw Headers: " + rawHeaders.toString());
      // With security on, a reply carrying x-rebel-headers has all its transport headers replaced
      // by the decrypted map. Without that header, the raw headers are kept.
      if (encryptionKey != null) {
        String header = rawHeaders.get("x-rebel-headers");
        if (header != null) {
          // Keys are lowercased again so that the getters, which look up lowercase names, match.
          rawHeaders = lowerCaseMapKeys(decryptHeaders(header));
          consoleLog.debug("Decrypted Headers: " + rawHeaders.toString());
        }
      }
      return rawHeaders;
    }

    @NotNull
    private Map<String, String> getLowercaseHeaders(ClassicHttpResponse httpResponse) {
      Map<String, String> rawHeaders = new HashMap<String, String>();
      final Iterator<Header> it = httpResponse.headerIterator();
      while (it.hasNext()) {
        final Header header = it.next();
        String name = header.getName();
        if (name != null) {
          name = name.toLowerCase();
        }
        // A repeated header name keeps only its last value, and a null name is stored under the
        // null key.
        rawHeaders.put(name, header.getValue());
      }
      return rawHeaders;
    }

    /**
     * Reverses encryptHeaders with a hex decode, a decryption and then Java deserialization. Any
     * failure becomes IO_EXCEPTION.
     */
    private Map<String, String> decryptHeaders(String headers) {
      try {
        byte[] headerData = IoUtil.fromHex(headers);
        byte[] decryptedHeaders = encryptionKey.getCipher().decrypt(headerData);
        ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(decryptedHeaders));
        Map<String, String> decryptedRawHeaders = (Map<String, String>) oin.readObject();
        oin.close();
        return decryptedRawHeaders;

      } catch (Exception e) {
        consoleLog.error("Failed to decrypt headers: " + e.getMessage());
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
      }
    }

    /**
     * Logs at most 1024 bytes, as hex at debug level and as text at error level. Any error while
     * logging is swallowed so it cannot hide the failure being reported.
     */
    private void logFirstKB(byte[] decryptedContent) {
      try {
        consoleLog.error("Unexpected response from server. First kilobyte of content:");
        byte[] senseful = new byte[Math.min(1024, decryptedContent.length)];
        System.arraycopy(decryptedContent, 0, senseful, 0, senseful.length);
        consoleLog.debug(IoUtil.toHex(senseful));
        consoleLog.error(new String(senseful) + "\n");
      } catch (Throwable e) {
        // do nothing
      }
    }

    private Map<String, String> lowerCaseMapKeys(Map<String, String> map) {
      Map<String, String> result = new HashMap<String, String>();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        String key = entry.getKey();
        if (key != null) {
          key = key.toLowerCase();
        }
        result.put(key, entry.getValue());
      }
      return result;
    }

    public String getRebelResponse() {
      return headers.get("x-rebel-response");
    }

    public String getResponseMessage() {
      String responseMessage = headers.get("x-rebel-responsemessage");
      // A missing or empty message falls back to the x-rebel-response value.
      if (responseMessage == null || responseMessage.length() == 0) {
        responseMessage = getRebelResponse();
      }
      return responseMessage;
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

    public String getHeader(String header) {
      // A null name is looked up as is, which matches a header stored under the null key. Other
      // names are lowercased to match the stored keys.
      if (header == null) {
        return headers.get(header);
      }
      return headers.get(header.toLowerCase());
    }

    public Map<String, String> getHeaders() {
      return headers;
    }

    public InputStream getResponseBody() {
      // Each call returns a new stream over the same decoded bytes, so the body can be read more
      // than once.
      return new ByteArrayInputStream(content);
    }
  }

  /**
   * Adds the mapping only when the hash is unknown, so the first id recorded for a hash wins.
   */
  public static void insertHashForRemoteId(String idHash, String remoteId) {
    if (getRemoteIdForHash(idHash) == null) {
      log.trace("Remote id " + remoteId + " has hash " + idHash);
      rebelHashesToRemoteIds.put(idHash, remoteId);
    }
  }

  /**
   * Returns null for a hash that was never recorded.
   */
  public static String getRemoteIdForHash(String idHash) {
    return rebelHashesToRemoteIds.get(idHash);
  }
}
