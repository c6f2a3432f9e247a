/*
 * Builds the remoting protocol's POST requests, carrying commands and metadata in x-rebel-*
 * headers, and wraps each reply in RemotingHttpResponse. The constructor takes proxy settings and
 * optional Basic credentials for the transaction URL and hands them to one HttpClientHelper. When
 * server authentication is on, beginTransaction must run first: it derives the AES cipher, salt
 * and MAC key that later commit, rollback and uploadFile calls use to encrypt and sign.
 * RemotingHttpResponse reads replies with that same key, decrypting headers and body before
 * gunzipping the body. A static map records which remote id each SHA-1 hash sent in encrypted
 * requests stands for.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.a;
import com.talnolio.jrebel.remoting.util.b;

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

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;

/**
 * REST API client that is used in remoting.
 */
public class RemotingClient {

  private static final Logger log = Logger.getInstance();

  /**
   * Static and shared by every client. Filled by getEncryptedHeaders so that a hash sent in
   * x-rebel-id can be mapped back to its remote id.
   */
  private static final Map<String, String> rebelHashesToRemoteIds = new HashMap<String, String>();

  // Options
  protected final Transaction transaction;
  protected final HttpClientHelper httpClient;

  /**
   * Inits remoting client with transaction that is needed to be performed.
   *
   * @param transaction {@link Transaction} that describes current remoting transaction.
   */
  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;
    // Environment options may be absent. Then no proxy is used and the helper connects directly.
    EnvironmentOptions eo = transaction.getProject().getEnvironmentOptions();
    URL url = transaction.getUrl();
    ProxySettings proxySettings = (eo != null) ? eo.getProxySettings(url) : null;
    if (eo == null) {
      log.debug("Environment Opts is NULL");
    } else {
      log.debug("Environment Opts proxy settings for URL (" + url + "): " + proxySettings);
    }
    RemoteServerConfiguration rsc = transaction.getRemoteServer();
    // Credentials are passed only when Basic auth is enabled. Otherwise the null user makes the
    // helper skip the Authorization header.
    this.httpClient = new HttpClientHelper(url,
        rsc.isUseHttpBasicAuthentication() ? rsc.getHttpBasicAuthenticationUser() : null,
        rsc.isUseHttpBasicAuthentication() ? rsc.getHttpBasicAuthenticationPassword() : null,
        proxySettings);
  }

  /**
   * Used only for the x-rebel-lsl value of begin requests.
   */
  private final Random r = new Random();

  /**
   * Null until beginTransaction derives it. While null, requests and replies travel unencrypted
   * and unsigned.
   */
  private AESCipher sharedKey;

  private String salt;

  private KeyParameter macKey;

  /**
   * Per thread, because encryptHeaders stores the encrypted bytes here and the caller reads them
   * back for the MAC. A concurrent upload on another thread cannot overwrite them in between.
   */
  private final ThreadLocal<byte[]> encHeadersAsByteArray = new ThreadLocal<byte[]>();

  private PasswordBasedSecurityHelper helper;

  /**
   * Creates connection with remote server using connection in <code>transaction</code> and informs him
   * that we want to start transaction with <code>deploymentId</code> deployment.
   *
   * @return <code>RemotingHttpResponse</code> object that contains response data from remote server.
   */
  public RemotingHttpResponse beginTransaction()  {
    // With server authentication off, the key fields are left as they were.
    if (transaction.getRemoteServer().isUseServerAuthentication()) {
      log.debug("Using password security");
      calculateSharedKey(transaction.getRemoteServer().getServerAuthenticationPassword());
    } else {
      log.debug("Security is not enabled");
    }
    return sendTransactionCommand("begin");
  }

  /**
   * All three values come from one helper, so the salt and MAC key belong to the same cipher. The
   * salt is then sent in x-rebel-salt on each signed request.
   */
  private void calculateSharedKey(String password) {
    helper = new PasswordBasedSecurityHelper(password);
    sharedKey = helper.generateAESCipher();
    salt = helper.getSalt();
    macKey = helper.getMacKey();
  }

  public RemotingHttpResponse commitTransaction()  {
    return sendTransactionCommand("commit");
  }

  public RemotingHttpResponse rollbackTransaction()  {
    return sendTransactionCommand("rollback");
  }

  /**
   * Sends one transaction command as headers only, with no body. When a key exists the headers are
   * encrypted and MACed, and the reply is parsed into RemotingHttpResponse.
   */
  private RemotingHttpResponse sendTransactionCommand(String command) {
    try {
      log.debug("Sending Transaction command: " + command);
      Project prj = transaction.getProject();
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-id", prj.getConf().getRemoteId());
      headers.put("x-rebel-transaction", command);
      String deplyomentId = transaction.getDeploymentId();
      // A missing deployment id is sent as an empty string.
      if (deplyomentId == null) {
        deplyomentId = "";
      }
      headers.put("x-rebel-deploymentId", deplyomentId);
      headers.put("x-rebel-sessionId", prj.getSessionId());
      // Only commit and rollback carry the transaction id. A begin request sends none.
      if ("commit".equals(command) || "rollback".equals(command)) {
        headers.put("x-rebel-transactionId", transaction.getId());
      }
      if ("begin".equals(command)) {
        if (transaction.getProject().isUsingIDELicense()) {
          int lsl;
          // nextInt(100) gives 0 to 99. The value is made even when a license is present and odd
          // otherwise, so the result ranges from 0 to 100. For example, 37 becomes 38 with a
          // license and stays 37 without one.
          int number = r.nextInt(100);
          if (transaction.getProject().hasLicense()) {
            lsl = (number % 2 == 0) ? number : (number + 1);
          } else {
            lsl = (number % 2 != 0) ? number : (number + 1);
          }
          headers.put("x-rebel-lsl", String.valueOf(lsl));
          // Signs the lsl value joined to the session id with a semicolon, for example 38;<session
          // id>, so both headers must already be in the map.
          String sig = a.a(b.a((headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId")).getBytes()));
          headers.put("x-rebel-sig", sig);
          Map<String, String> additionalHeaders = transaction.getProject().getAdditionalHeaders();
          if (additionalHeaders != null) {
            // Added last, so additional headers can replace a standard header with the same name.
            headers.putAll(additionalHeaders);
          }
        }
      }

      // With a key, the whole map is replaced by its encrypted form. The MAC covers the encrypted
      // bytes this thread just stored, and there is no body.
      if (this.sharedKey != null) {
        headers = getEncryptedHeaders(headers);
        if (this.salt != null) {
          String mac = this.helper.generateHMAC(encHeadersAsByteArray.get(), null, this.macKey);
          headers.put("x-rebel-salt", this.salt);
          headers.put("x-rebel-mac", mac);
        }
      }

      HttpResponse response = httpClient.makePostRequest(headers, null);
      return new RemotingHttpResponse(response);
    } catch (IOException e) {
      log.error(transaction.getLoggingPrefix() + "Error occurred when sending the request to server: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Replaces the plain headers with three: a request marker, the SHA-1 of the remote id in place
   * of the id, and the hex of the encrypted serialized map. The hash-to-id pair is recorded first.
   */
  private Map<String, String> getEncryptedHeaders(Map<String, String> orig) {
    String remoteId = transaction.getProject().getConf().getRemoteId();
    String sha1 = RSAHelper.getSha1(remoteId);
    insertHashForRemoteId(sha1, remoteId);
    String headers = encryptHeaders(orig);
    Map<String, String> headersMap = new HashMap<String, String>();
    headersMap.put("x-rebel-request", "true");
    headersMap.put("x-rebel-id", sha1);
    headersMap.put("x-rebel-headers", headers);
    return headersMap;
  }

  private String encryptHeaders(Map<String, String> headersMap) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      // Uses Java serialization of the map. decryptHeaders reads it back the same way.
      oos.writeObject(headersMap);
      oos.close();
      byte[] serialized = baos.toByteArray();
      log.debug("serialized " + Hex.toHexString(serialized));
      // Kept per thread because the MAC is computed from these exact encrypted bytes, not from the
      // hex string.
      this.encHeadersAsByteArray.set(this.sharedKey.encrypt(serialized));
      return IoUtil.toHex(this.encHeadersAsByteArray.get());
    } catch (IOException e) {
      log.error("Failed to encrypt headers: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Reverses encryptHeaders: hex to bytes, decrypt, then read one serialized Map. Any failure,
   * including a wrong key, becomes a RemotingException.
   */
  private Map<String, String> decryptHeaders(String headerVal) {
    try {
      byte[] data = IoUtil.fromHex(headerVal);
      byte[] res = this.sharedKey.decrypt(data);
      ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(res));
      Map<String, String> map = (Map<String, String>) o.readObject();
      o.close();
      return map;
    } catch (Exception e) {
      log.error("Failed to decrypt headers: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Call upload function of {@link RemotingClient}
   *
   * @return <code>RemotingHttpResponse</code> object that contains response data from remote server.
   */
  public RemotingHttpResponse uploadFile(RebelAction rebelAction) throws IOException {
    // Send data
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
    headers.put("x-rebel-path", rebelAction.rebelFile.getRemotePath());
    headers.put("x-rebel-restype", rebelAction.rebelFile.getResType().toString());
    headers.put("x-rebel-transactionId", transaction.getId());
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    headers.put("x-rebel-deploymentId", transaction.getDeploymentId());

    // Adds and modifications share one optype and carry the source hash. Deletes send no hash and
    // no body.
    if (rebelAction.opType == OpType.fileAdded || rebelAction.opType == OpType.fileModified) {
      headers.put("x-rebel-optype", "add/change");
      headers.put("x-rebel-hash", rebelAction.rebelFile.getSource().getHash());
    } else if (rebelAction.opType == OpType.fileDeleted) {
      headers.put("x-rebel-optype", "delete");
    }

    InputStream is = null;
    byte[] cont = null;
    HttpResponse response;
    try {
      if (rebelAction.opType != OpType.fileDeleted) {
      	is = rebelAction.rebelFile.getSource().getInputStream();
        cont = IoUtil.encodeGzip(is);
      }

      if (this.sharedKey != null) {
        headers = getEncryptedHeaders(headers);
        if (cont != null) {
          // The order is gzip first, then encrypt. The MAC then covers both the encrypted headers
          // and the encrypted body.
          cont = this.sharedKey.encrypt(cont);
        }
        if (this.salt != null) {
          String mac = this.helper.generateHMAC(encHeadersAsByteArray.get(), cont, this.macKey);
          headers.put("x-rebel-salt", this.salt);
          headers.put("x-rebel-mac", mac);
        }
      }
      response = httpClient.makePostRequest(headers, cont);
    } catch (IOException e) {
      log.error("Remoting - file upload failed: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    } finally {
      // IMPORTANT: we have to close the source stream
      IoUtil.closeStream(is);
    }
    // Built outside the try, so errors while reading or decrypting the reply are not wrapped by
    // the upload catch.
    return new RemotingHttpResponse(response);
  }

  /**
   * Logs up to 1024 bytes of a reply that failed to gunzip, as hex at debug level and as text at
   * error level. Any error while logging is swallowed, so the caller still throws the real
   * failure.
   */
  private static void logFirstKB(byte[] content) {
    try {
      log.error("First kilobyte of content:");
      byte[] firstKB = new byte[Math.min(1024, content.length)];
      System.arraycopy(content, 0, firstKB, 0, firstKB.length);
      log.debug(IoUtil.toHex(firstKB));
      log.error(new String(firstKB));
    } catch (Throwable t) {
      // ignore
    }
  }

  /**
   * Parses <code>HttpResponse</code> object and stores its data as <code>Map</code> headers
   * and <code>InputStream</code> content for later use.
   */
  public class RemotingHttpResponse {

    /**
     * Keys are lower-case, so lookups such as x-rebel-transactionid work whatever case the server
     * used.
     */
    private Map<String, String> headers;

    /**
     * Null when the body is empty.
     */
    private byte[] content;

    /**
     * Reads the entity fully and lower-cases the header names. With a shared key, it swaps in the
     * decrypted header map and decrypts the body, then gunzips the body. As an inner class it uses
     * the key of the client that created it.
     */
    public RemotingHttpResponse(HttpResponse response) throws IOException {
      this.content = EntityUtils.toByteArray(response.getEntity());
      log.debug("Content length: " + this.content.length);
      if (this.content.length == 0) {
        this.content = null;
      }

      this.headers = new HashMap<String, String>();

      for (HeaderIterator it = response.headerIterator(); it.hasNext(); ) {
        Header header = it.nextHeader();
        String name = header.getName();
        if (name != null) {
          name = name.toLowerCase();
        }
        // When a header name repeats, only its last value is kept.
        this.headers.put(name, header.getValue());
      }
      log.debug("Raw Headers: " + headers.toString());
      if (sharedKey != null) {
        // If the server sent no x-rebel-headers, the plain headers are kept.
        String headerVal = headers.get("x-rebel-headers");
        if (headerVal != null) {
          headers = decryptHeaders(headerVal);
          // The decrypted map may hold mixed-case keys, so they are lower-cased again.
          headers = caseInsensitiviseMapKeys(headers);
          log.debug("Decrypted Headers: " + headers.toString());
        }
        if (content != null) {
          try {
            // A DataLengthException leaves the body as received, and it still goes on to gunzip.
            content = sharedKey.decrypt(content);
          } catch (DataLengthException de) {
            //decrypted with not shared key
          }
        }

      }

      if (content != null) {
      	try {
	        content = IoUtil.decodeGzip(content);
	      } catch (IOException ioe) {
	      	// Only a body that is not gzip at all is treated as a server reply: its
	      	// x-rebel-response becomes the exception, or NO_REMOTING is raised if there is none.
	      	// Other gzip errors become IO_EXCEPTION.
	      	if("Not in GZIP format".equals(ioe.getMessage())) {
		        log.error("Raw Headers: " + headers.toString());
		        logFirstKB(content);
		        if (getRebelResponse() != null) {
		          throw RemotingException.fromServerResponse(getRebelResponse(), getResponseMessage(), getServerVersion());
		        } else {
		          throw new RemotingException(transaction.getLoggingPrefix(), RemotingException.ErrorCode.NO_REMOTING);
		        }
	        } else {
	        	log.error("Remoting error: " + ioe.getMessage());
	        	throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, ioe);
	        }
	      }
      }
    }

    /**
     * When two keys differ only in case, the later entry wins.
     */
    private Map<String, String> caseInsensitiviseMapKeys(Map<String, String> map) {
      Map<String, String> insensitive = new HashMap<String, String>();
      for (Map.Entry<String, String> e : map.entrySet()) {
        String key = e.getKey();
        if (key != null) {
          key = key.toLowerCase();
        }
        insensitive.put(key, e.getValue());
      }
      return insensitive;
    }

    /**
     * @return the rebel response {@link String}
     */
    public String getRebelResponse() {
      return headers.get("x-rebel-response");
    }

    /**
     * @return the rebel response message {@link String} or response code string if response
     *         message is not specified.
     */
    public String getResponseMessage() {
      String msg = headers.get("x-rebel-responsemessage");
      // A missing or empty message falls back to the response code.
      if (msg == null || msg.length() == 0) {
        msg = getRebelResponse();
      }
      return msg;
    }

    /**
     * @return the remote server version {@link String}
     */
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
     * @param header name of the header param {@link String} to find
     * @return the header {@link String} or <code>null</code> if it is not present
     */
    public String getHeader(String header) {
      // Null is looked up as is, since the map may hold a null key.
      if (header == null) {
        return headers.get(null);
      } else {
        return headers.get(header.toLowerCase());
      }
    }

    /**
     * @return headers {@link Map}
     */
    public Map<String, String> getHeaders() {
      // Returns the live map, so a caller's changes are visible to the getters.
      return headers;
    }

    /**
     * @return content {@link InputStream} object from response
     */
    public InputStream getResponseBody() {
      // Gives a fresh stream on each call, empty when there was no body.
      return new ByteArrayInputStream(content != null ? content : new byte[0]);
    }
  }

  /**
   * Adds (<code>hash</code> - <code>remoteId</code>) pair to the map of known pairs.
   *
   * @param hash     {@link String} name of RemoteID's hash.
   * @param remoteId {@link String} name of RemoteID.
   */
  public static void insertHashForRemoteId(String hash, String remoteId) {
    // Only the first remote id seen for a hash is kept. An existing entry is never overwritten.
    String key = getRemoteIdForHash(hash);
    if (key == null) {
      log.trace("Remote id " + remoteId + " has hash " + hash);
      rebelHashesToRemoteIds.put(hash, remoteId);
    }
  }

  /**
   * Returns RemoteId {@link String} for specified hash. Has internal cache.
   *
   * @param hash Hash {@link String} that needs to be converted to RemoteId.
   * @return RemoteId {@link String} of specified hash or <code>null</code> if it does`t exist.
   */
  public static String getRemoteIdForHash(String hash) {
    // Returns null for an unknown hash.
    String rId = rebelHashesToRemoteIds.get(hash);
    return rId;
  }
}
