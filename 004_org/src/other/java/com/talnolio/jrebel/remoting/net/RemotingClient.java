/*
 * Sends transaction commands (begin, commit, rollback) and file uploads to a remote server as HTTP
 * POST requests whose parameters travel in custom request headers, and wraps each reply in an
 * inner response object. beginTransaction has to run first, because it picks the security mode: an
 * RSA-signed handshake that returns an AES key, a password-derived AES key with salt and MAC key,
 * or none. Once a shared key is set, later requests have their header map serialized,
 * AES-encrypted and hex-encoded into one header, and upload bodies are encrypted as well. In
 * password mode an HMAC over the encrypted bytes is added to each request. Replies are decrypted
 * with the same key and then gunzipped.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServer;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Remoting client.
 */
public class RemotingClient {
	private static final Logger log = Logger.getInstance();

  /**
   * Sent as the remoting version header with every transaction command.
   */
  public static final String REMOTING_VERSION = "2";

  protected final Transaction    transaction;
  /** Handles the HTTP connection with the remote JRebel server. */
  protected final HttpClientHelper httpClient;

  /**
   * Used only to pick the parity value sent on begin, not for any key material.
   */
  private final Random random = new Random();
  
  /**
   * AES key shared with the server; while null, headers and bodies go in plain form. It is set by
   * the handshake or the password helper and then reused for every later request and response of
   * this client.
   */
  private AESCipher sharedKey;
  /**
   * Set only in password mode, and its presence is what makes requests carry the salt and MAC
   * headers.
   */
  private String salt;
  private KeyParameter macKey;
  /**
   * Holds the most recent encrypted header bytes per thread, so the HMAC step right after
   * encryption signs exactly the bytes being sent, even when threads share this client.
   */
  private final ThreadLocal<byte[]> encHeadersAsByteArray = new ThreadLocal<byte[]>();  
  /**
   * Set only in password mode; it computes the HMAC for each request.
   */
  private PasswordBasedSecurityHelper helper;


  /**
   * Proxy settings are looked up only when the project has environment options, and basic-auth
   * credentials are passed only when the remote server enables them; otherwise both are null.
   */
  public RemotingClient(Transaction trans) {
    this.transaction = trans;
    EnvironmentOptions eo = transaction.getProject().getEnvironmentOptions();
    URL url = transaction.getUrl();
    ProxySettings proxySettings = eo != null ? eo.getProxySettings(url) : null;
    if (eo == null) {
      log.debug("Environment Opts is NULL");
    } else {
      log.debug("Environment Opts proxy settings for URL (" + url + "): " + proxySettings);
    }
    RemoteServer rs = transaction.getRemoteServer();
    httpClient = new HttpClientHelper(
    url, 
    rs.isUseHttpBasicAuthentication() ? rs.getHttpBasicAuthenticationUser(): null,
    rs.isUseHttpBasicAuthentication() ? rs.getHttpBasicAuthenticationPassword(): null,    
    proxySettings);
  }

  /**
   * Inform the remote server that a new transaction is beginning.
   * @return the remote server's response
   */
  public RemotingHttpResponse beginTransaction() {
    // The handshake runs only when a private key exists and no key is held yet, so calling begin
    // again on the same client reuses the earlier AES key; keypair security wins over password
    // security when both are configured.
    byte[] privateKey = transaction.getProject().getPrivateKey();
    if (privateKey != null && sharedKey == null) {
      log.debug("Using keypair security");
      try {
        // The public key is logged for diagnostics only, and any failure here is swallowed so it
        // cannot stop the handshake.
        log.debug("Public key: " + IoUtil.toHex(transaction.getProject().getConf().getPublicKey()));
      } catch (Exception e) {
        log.debug("Could not retrieve public key. " + e.toString());
      }
      performHandshake(privateKey);
    } else if (transaction.getRemoteServer().isUseServerAuthentication()) {
      log.debug("Using password security");
      calculateSharedKey(transaction.getRemoteServer().getServerAuthenticationPassword());  
    } else {
      log.debug("Security is not enabled");
    }
    return sendTransactionCommand("begin");  	
  }
  
  /**
   * All password-mode state comes from one helper instance so cipher, salt and MAC key match; each
   * call replaces all of them.
   */
  private void calculateSharedKey(String password) {
    helper = new PasswordBasedSecurityHelper(password);
    sharedKey = helper.generateAESCipher();
    salt = helper.getSalt();
    macKey = helper.getMacKey();
  }

  /**
   * Inform the remote server that the transaction is committed.
   * @return the remote server's response
   */
  public RemotingHttpResponse commitTransaction() {
    return sendTransactionCommand("commit");
  }

  /**
   * Inform the remote server that the transaction is rolled back.
   * @return the remote server's response
   */
  public RemotingHttpResponse rollbackTransaction() {
    return sendTransactionCommand("rollback");
  }

  /** 
   * Performs the handshake procedure. On success the AES key used for encryption is stored;
   * otherwise an exception indicating the handshake error is thrown.
   *
   * @param privateKey private key
   * @throws RemotingException errors
   */
  private void performHandshake(byte[] privateKey) {
    // Sends the SHA-1 of the remote id signed with the private key, then reads the
    // x-rebel-response header. Only HANDSHAKE_OK stores a key: the x-rebel-key header is
    // hex-decoded and RSA-decrypted into the AES key. Each known error reply becomes a
    // RemotingException carrying the server version header, and crypto or IO failures are wrapped
    // as CRYPTO_EXCEPTION or IO_EXCEPTION.
    log.debug("Performing handshake");
    try {
      String remoteId = RSAHelper.getSha1(transaction.getProject().getConf().getRemoteId());

      byte[] signature = RSAHelper.sign(remoteId.getBytes("UTF-8"), privateKey);
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-request", "true");
      headers.put("x-rebel-id", remoteId);
      headers.put("x-rebel-signature", IoUtil.toHex(signature));

      HttpResponse response = httpClient.makePostRequest(headers, null);
      Header resp = response.getFirstHeader("x-rebel-response");

      // Without this header the endpoint is not speaking the remoting protocol, so the headers and
      // the first kilobyte of the body are logged before NO_REMOTING is thrown.
      if (resp == null) {
        log.error("Response headers: " + Arrays.toString(response.getAllHeaders()));
        logFirstKB(EntityUtils.toByteArray(response.getEntity()));
        throw new RemotingException(ErrorCode.NO_REMOTING, 
            IoUtil.getHeaderValue(response.getFirstHeader("x-rebel-version")));
      }
      String respText = resp.getValue();
      if (respText.equals("HANDSHAKE_OK")) {
        Header keyHeaderEncrypted = response.getFirstHeader("x-rebel-key");
        byte[] encryptedKey = IoUtil.fromHex(keyHeaderEncrypted.getValue());
        byte[] aesKey = RSAHelper.decrypt(encryptedKey, privateKey);
        sharedKey = new AESCipher(aesKey);
        log.debug("Handshake successful");
      } else if (respText.equals("ERR_SIGNATURE_ERROR") || respText.equals("ERR_SIGNATURE_INVALID")) {
        throw new RemotingException(ErrorCode.ERR_SIGNATURE_ERROR, 
            IoUtil.getHeaderValue(response.getFirstHeader("x-rebel-version")));
      } else if (respText.equals("ERR_UNKNOWN_REBEL_ID")) {
        // The unknown-id reply is reported under ERR_OLD_VERSION, not under a code of its own.
        throw new RemotingException(ErrorCode.ERR_OLD_VERSION, 
            IoUtil.getHeaderValue(response.getFirstHeader("x-rebel-version")));
      } else if (respText.equals("ERR_UNKNOWN_REBEL_HASH")) {
        throw new RemotingException(ErrorCode.ERR_UNKNOWN_REBEL_HASH,
            IoUtil.getHeaderValue(response.getFirstHeader("x-rebel-version")));
      } else if (respText.equals("ERR_ENCRYPTION_NOT_ENABLED")) {
        // Only this case lets RemotingException build the error from the server's own response
        // text and message header.
        throw RemotingException.fromServerResponse(respText,
            IoUtil.getHeaderValue(response.getFirstHeader("x-rebel-responseMessage")),
            IoUtil.getHeaderValue(response.getFirstHeader("x-rebel-version")));
      } else {
        log.error("Error (unknown response): " + respText);
        throw new RemotingException(ErrorCode.ERR_UNKNOWN,
            IoUtil.getHeaderValue(response.getFirstHeader("x-rebel-version")));
      }
    } catch (CryptoException e) {
      log.error("Remoting handshake error: " + e.getMessage());
      throw new RemotingException(ErrorCode.CRYPTO_EXCEPTION, e);
    } catch (IOException e) {
      log.error("Remoting handshake error: " + e.getMessage());
      throw new RemotingException(ErrorCode.IO_EXCEPTION, e);
    }
  }


  /**
   * Send a command telling the remote server to begin, commit or rollback a transaction.
   * For 'commit' and 'rollback' the transaction ID is sent to the remote server.
   * @param command the transaction command
   * @return the server's response
   */
  private RemotingHttpResponse sendTransactionCommand(String command) {
    // Headers are first built in plain form and, if a shared key exists, replaced wholesale by the
    // encrypted wrapper, so every header must be added before the encryption step.
    try {
      log.debug("Sending Transaction command: " + command);
      Project proj = transaction.getProject();

      // add standard headers
      Map<String, String> headers = new HashMap<String, String>();

      headers.put("x-rebel-id", proj.getConf().getRemoteId());
      headers.put("x-rebel-transaction", command);
      String deploymentId = transaction.getDeploymentId();
      // A missing deployment id is sent as an empty string so the header is always present.
      if(deploymentId == null) deploymentId = "";
      headers.put("x-rebel-deploymentId", deploymentId);
      headers.put("x-rebel-sessionId", proj.getSessionId());
      headers.put("x-rebel-remotingVersion", REMOTING_VERSION);
      
      if (command.equals("commit") || command.equals("rollback")) {
        // Begin is sent without a transaction id; its response exposes one through
        // getTransactionId.
        headers.put("x-rebel-transactionId", transaction.getId());
      }
      if (command.equals("begin")) {
        if (transaction.getProject().isUsingIDELicense()) {
          // nextInt(100) gives 0 to 99 and the adjustment yields 0 to 100. For example, 37 becomes
          // 38 with a license and stays 37 without one, while 42 stays 42 with a license and
          // becomes 43 without.
          int random1 = random.nextInt(100);
          // lsl is even if the project has a license, otherwise odd
          int lsl = transaction.getProject().hasLicense() ? (random1 % 2 == 0 ? random1 : random1 + 1) : (random1 % 2 != 0 ? random1 : random1 + 1);
          headers.put("x-rebel-lsl", String.valueOf(lsl));
          // The value is computed from lsl and the session id joined by a semicolon, such as "38;"
          // followed by the session id, so both headers must already be in the map.
          headers.put("x-rebel-sig", a.a(b.a((headers.get("x-rebel-lsl") + ";" + 
              headers.get("x-rebel-sessionId")).getBytes())));
          Map<String, String> additionalHeaders = transaction.getProject().getAdditionalHeaders();
          if(additionalHeaders != null) {
            // Additional project headers are merged last and overwrite any standard header of the
            // same name.
            headers.putAll(additionalHeaders);
          }
        }
      }

      if (sharedKey != null) {
        // Salt and MAC are added after encryption, so they travel in the clear beside the
        // encrypted block. The HMAC covers the encrypted header bytes with no body, read from the
        // thread-local slot that getEncryptedHeaders has just filled.
        headers = getEncryptedHeaders(headers);
        if (salt != null) {
          String hmac = helper.generateHMAC(encHeadersAsByteArray.get(), null, macKey);
          headers.put("x-rebel-salt", salt);
          headers.put("x-rebel-mac", hmac);
        }
      } 

      HttpResponse response = httpClient.makePostRequest(headers, null);
      return new RemotingHttpResponse(response);
    } catch (IOException e) {
      log.error("Error occurred when sending the request to server: " + e.getMessage());
      throw new RemotingException(ErrorCode.IO_EXCEPTION, e);
    }
  }
  
  /**
   * Returns HTTP headers required for making calls using encrypted transport.
   * Will also compute and keep the encrypted headers.
   * @param params Unencrypted headers
   * @return headers carrying the encrypted original headers.
   */
  private Map<String, String> getEncryptedHeaders(Map<String, String> params) {
    // The wrapper carries only the request flag, the hashed remote id and the encrypted block; the
    // plain remote id and all other original headers travel only inside the block.
    String remoteId = RSAHelper.getSha1(transaction.getProject().getConf().getRemoteId());      
    String encParams = encryptHeaders(params);
    Map<String, String> headersToSend = new HashMap<String, String>();
    headersToSend.put("x-rebel-request", "true");
    headersToSend.put("x-rebel-id", remoteId);
    headersToSend.put("x-rebel-headers", encParams);
    return headersToSend;
  }
  
  /**
   * Serializes the headers, encrypts them with the AES-key and hex-encodes the result.
   * @param params Headers
   * @return encrypted and hex-encoded headers, ready to send.
   */
  private String encryptHeaders(Map<String, String> params) {
    // Uses Java serialization of the map. The encrypted bytes are kept in the thread-local slot
    // before hex encoding, so the HMAC is computed over raw bytes rather than hex text.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(params);
      oos.close();
      byte[] serialized = baos.toByteArray();
      log.debug("serialized " + Hex.toHexString(serialized));
      encHeadersAsByteArray.set(sharedKey.encrypt(serialized));
      return IoUtil.toHex(encHeadersAsByteArray.get());
    } catch (IOException e) {
      log.error("Failed to encrypt headers: " + e.getMessage());
      throw new RemotingException(ErrorCode.IO_EXCEPTION, e);
    }
  }
  
  /**
   * Decrypts the headers.
   * @param eps encrypted and hex-encoded headers.
   * @return map of decrypted headers.
   */
  private Map<String, String> decryptHeaders(String eps) {
    try {
      // Reverses encryptHeaders: hex-decode, AES-decrypt, then deserialize. Any failure, such as a
      // wrong key or a payload that is not a map, is rethrown as IO_EXCEPTION.
      byte[] encData = IoUtil.fromHex(eps);
      byte[] data = sharedKey.decrypt(encData);
 
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      ObjectInputStream ois = new ObjectInputStream(bais);
      @SuppressWarnings("unchecked")
      Map<String, String> dps = (Map<String, String>) ois.readObject();
      ois.close();
      return dps;
    } catch (Exception e) {
      log.error("Failed to decrypt headers: " + e.getMessage());
      throw new RemotingException(ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Upload a file to the remote server. Applicable for file added/changed/deleted actions.
   * @param action the JRebel action
   * @return The server's response.
   * @throws IOException
   */
  public RemotingHttpResponse  uploadFile(RebelAction action) throws IOException {
    // Added and modified files both send "add/change" with the source hash; deletions send
    // "delete" and no body.
    Map<String, String> headers = new HashMap<String, String>();

    headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
    headers.put("x-rebel-path", action.rebelFile.getRemotePath());
    headers.put("x-rebel-restype", action.rebelFile.getResType().toString());
    headers.put("x-rebel-transactionId", transaction.getId());
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    headers.put("x-rebel-deploymentId", transaction.getDeploymentId());

    if ((action.opType == OpType.fileAdded) || (action.opType == OpType.fileModified)) {
      headers.put("x-rebel-optype", "add/change");
      headers.put("x-rebel-hash", action.rebelFile.getSource().getHash());
    } else if (action.opType == OpType.fileDeleted) {
      headers.put("x-rebel-optype", "delete");
    }

    InputStream source = null;
    byte[] content = null;
    HttpResponse response;

    try {
      if (action.opType != OpType.fileDeleted) {
        // The body is gzip-compressed before it is encrypted; the response side reverses this,
        // decrypting and then gunzipping.
        source = action.rebelFile.getSource().getInputStream();
        content = IoUtil.encodeGzip(source);
      }
      if (sharedKey != null) {
        headers = getEncryptedHeaders(headers);
        if (content != null) {
          // The body has to be encrypted before the HMAC below, because the MAC covers both the
          // encrypted headers and the encrypted body.
          content = sharedKey.encrypt(content);
        }
        if (salt != null) {
          String hmac = helper.generateHMAC(encHeadersAsByteArray.get(), content, macKey);
          headers.put("x-rebel-salt", salt);
          headers.put("x-rebel-mac", hmac);
        }
      }
      response = httpClient.makePostRequest(headers, content);
    } catch (IOException e) {
      log.error("Remoting - file upload failed: " + e.getMessage());
      throw new RemotingException(ErrorCode.IO_EXCEPTION, e);
    } finally {
      // The source stream is closed whether or not the request succeeds; for deletions it stays
      // null.
      IoUtil.closeStream(source);
    }
    return new RemotingHttpResponse(response);
  }

  /**
   * Handles the response from the remote server.
   */

  public class RemotingHttpResponse {
    /**
     * Keys are stored lower-cased (a null name stays null), which is why every getter looks up
     * lower-case names.
     */
    private Map<String, String> headers;
    private byte[] content;

    /**
     * @param resp the actual http response
     * @throws java.io.IOException
     */
    public RemotingHttpResponse(HttpResponse resp) throws IOException {

      // The whole body is read into memory. An empty body becomes null, so decryption and gunzip
      // are skipped and getResponseBody returns an empty stream.
      content = EntityUtils.toByteArray(resp.getEntity());
      log.debug("Content length: " + content.length);
      if (content.length == 0) {
        content = null;
      }

      headers = new HashMap<String, String>();
      Header h;
      HeaderIterator it = resp.headerIterator();
      while (it.hasNext()) {
        h = it.nextHeader();
        String headerName = h.getName();
        // Header names may be null.
        if (headerName != null) {
          headerName = headerName.toLowerCase();
        }
        headers.put(headerName, h.getValue());
      }
      log.debug("Raw Headers: " + headers.toString());
            
      // Decryption uses the outer client's shared key, so a response must be built by the client
      // that sent the request. When the encrypted block is present it replaces the raw headers
      // completely, and raw-only headers are no longer reachable.
      if (sharedKey != null) {
        String eps = headers.get("x-rebel-headers");
        if(eps != null) {
          headers = decryptHeaders(eps);
          // Decrypted keys are lower-cased again because the server's map keeps its own casing.
          headers = caseInsensitiviseMapKeys(headers);
          log.debug("Decrypted Headers: " + headers.toString());
        }
        
        if(content != null) {
          try {
            // A DataLengthException leaves the body as received, so an unencrypted reply still
            // goes on to the gunzip step.
            content = sharedKey.decrypt(content);
          } catch(DataLengthException e) {
            // Content may be unencrypted; keep it as is.
          }
        }
      }

      if (content != null) {
        try {
          content = IoUtil.decodeGzip(content);
        } catch (IOException e) {
          // The exception message is matched exactly. A body that is not gzip is treated as a
          // server error, built from the response header when one exists and otherwise reported as
          // NO_REMOTING; other IO errors become IO_EXCEPTION.
          if ("Not in GZIP format".equals(e.getMessage())) {
            log.error("Raw Headers: " + headers.toString());
            logFirstKB(content);
            if (getRebelResponse() != null) {
              throw RemotingException.fromServerResponse(getRebelResponse(),
                  getResponseMessage(),
                  getServerVersion());
            } else {
              throw new RemotingException(ErrorCode.NO_REMOTING);
            }
          } else {
            log.error("Remoting error: " + e.getMessage());
            throw new RemotingException(ErrorCode.IO_EXCEPTION, e);
          }
        }
      }
    }
    
    /**
     * Builds a new map instead of changing keys in place; if two keys collide after lower-casing,
     * the one iterated last wins.
     */
    private Map<String, String> caseInsensitiviseMapKeys(Map<String, String> map) {
      Map<String, String> newMap = new HashMap<String, String>();
            
      for(Map.Entry<String, String> item : map.entrySet()) {
        String key = item.getKey();
        if(key != null) {
          key = key.toLowerCase();
        }
        newMap.put(key, item.getValue());
      }
      
      return newMap;
    }

    public String getRebelResponse() {
      return headers.get("x-rebel-response");
    }

    public String getResponseMessage() {
      // Falls back to the response code when the message is missing or empty; for example, no
      // message with response "ERR_X" returns "ERR_X".
      String msg = headers.get("x-rebel-responsemessage");
      if (msg == null || msg.length() == 0) {
        return getRebelResponse();
      }
      return msg;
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
     * @param headerName the name of the HTTP response header. HTTP headers are case insensitive.
     * @return header value
     */
    public String getHeader(String headerName) {
      // A null name looks up the null key, under which the constructor stores headers that have no
      // name.
      if (headerName == null) {
        return headers.get(null);
      }
      return headers.get(headerName.toLowerCase());
    }

    public Map<String, String> getHeaders(){
      // Returns the internal map itself, so changes made by a caller are seen by the getters.
      return headers;
	}    
    
    /**
     * @return an InputStream of the HTTP response body.
     */
    public InputStream getResponseBody() {
      // Each call returns a fresh stream, so the body can be read more than once.
      return new ByteArrayInputStream(content != null ? content : new byte[0]);
    }
  }

  /**
   * Logs at most 1024 bytes, as hex at debug level and as text in the platform default charset. A
   * 300-byte body is logged in full; a 5000-byte body logs only its first 1024 bytes.
   */
  private static void logFirstKB(byte[] raw) {
    // All errors are caught so that this diagnostic logging never breaks the caller.
    try {
      log.error("First kilobyte of content:");
      byte[] firstKb = new byte[Math.min(1024, raw.length)];
      System.arraycopy(raw, 0, firstKb, 0, firstKb.length);
      log.debug(IoUtil.toHex(firstKb));
      log.error(new String(firstKb));
    } catch (Throwable t) {
    }
  }
}
