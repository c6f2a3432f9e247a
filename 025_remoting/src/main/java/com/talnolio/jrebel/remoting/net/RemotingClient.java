/*
 * Sends transaction commands and file uploads for one transaction to the remote server as HTTP
 * POSTs. When the server configuration enables authentication, a PasswordBasedSecurityHelper made
 * at construction encrypts header maps and bodies and replaces the headers with its envelope.
 * Otherwise, headers and gzipped bodies go out as built. commit and rollback carry the transaction
 * id, while begin carries license, project and version data instead. A static map shared by all
 * clients records which remote id each SHA-1 hash came from.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.requests.RemotingResponse;
import com.talnolio.jrebel.remoting.util.HexUtil;
import com.talnolio.jrebel.remoting.util.Sha256;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.HttpHost;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.IoUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemotingClient {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingClient.class);

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingClient.class);

  /**
   * Process-wide and synchronized; the first remote id recorded for a hash stays.
   */
  private static final Map<String, String> rebelHashesToRemoteIds = Collections.synchronizedMap(new HashMap<String, String>());

  protected final Transaction transaction;

  protected final HttpClientHelper httpClient;

  /**
   * SHA-1 of the configured remote id, or null when none is set; it becomes x-rebel-id in
   * encrypted envelopes.
   */
  protected final String remoteIdHash;

  /**
   * Used only for the license parity value.
   */
  private final Random random = new Random();

  /**
   * Null when server authentication is off; each send path checks it before encrypting.
   */
  private final PasswordBasedSecurityHelper encryptionKey;

  /**
   * With authentication on, building a client derives fresh keys, which takes 150,000 SHA-256
   * digests. The helper must exist before HttpClientHelper is built, since it is passed in.
   */
  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;
    RemoteServerConfiguration server = transaction.getRemoteServer();

    consoleLog.debug("Environment Opts proxy settings for URL ({}): {}", server.getUrl(), proxyHost(server.getUrl()));

    encryptionKey = getEncryptionKey(server);

    this.httpClient = new HttpClientHelper(server, encryptionKey);

    String remoteId = transaction.getProject().getConf().getRemoteId();
    if (remoteId != null) {
      remoteIdHash = IoUtil.getSha1(remoteId);
      insertHashForRemoteId(remoteIdHash, remoteId);
    } else {
      remoteIdHash = null;
    }
  }

  private HttpHost proxyHost(URI url) {
    return JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider().getProxyFor(url);
  }

  private PasswordBasedSecurityHelper getEncryptionKey(RemoteServerConfiguration server) {
    PasswordBasedSecurityHelper result = null;
    if (server.isUseServerAuthentication()) {
      consoleLog.debug("Using password security");
      result = new PasswordBasedSecurityHelper(server.getServerAuthenticationPassword());
    } else {
      consoleLog.debug("Security is not enabled");
    }
    return result;
  }

  public RemotingResponse beginTransaction() {
    return sendTransactionCommand("begin");
  }

  public RemotingResponse commitTransaction() {
    return sendTransactionCommand("commit");
  }

  public RemotingResponse rollbackTransaction() {
    return sendTransactionCommand("rollback");
  }

  public void close() {
    httpClient.close();
  }

  /**
   * Builds plain headers; with encryption on, they are swapped for the envelope whose x-rebel-id
   * is remoteIdHash. An IOException while encrypting surfaces as IO_EXCEPTION, while one from the
   * POST becomes CONNECTION_FAILURE because the inner catch takes it first.
   */
  private RemotingResponse sendTransactionCommand(String command) {
    try {
      consoleLog.debug("Sending Transaction command: " + command);

      BaseRemoteModule project = transaction.getProject();

      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-id", project.getConf().getRemoteId());
      headers.put("x-rebel-transaction", command);
      // trimToEmpty sends a null deployment id as "".
      headers.put("x-rebel-deploymentId", StringUtils.trimToEmpty(transaction.getDeploymentId()));
      headers.put("x-rebel-sessionId", project.getSessionId());

      if (command.equals("commit") || command.equals("rollback")) {
        headers.put("x-rebel-transactionId", transaction.getId());
      }

      // Must follow the sessionId put above, since the license signature reads it back from
      // headers.
      if (command.equals("begin")) {
        addIdeLicenseHeader(headers);
        headers.put("x-rebel-project-name", transaction.getProject().getName());
        headers.put("x-rebel-version", JRebelClientAdapter.getInstance().getClientSettings().getConfigVersion());
      }
      if (encryptionKey != null) {
        headers = encryptionKey.encryptHeaders(remoteIdHash, headers, null);
      }
      try {
        return httpClient.makePostRequest(headers, null);
      } catch (IOException e) {
        throw new RemotingException(RemotingException.ErrorCode.CONNECTION_FAILURE, e.getMessage(), e);
      }
    } catch (IOException e) {
      consoleLog.error(transaction.getLoggingPrefix() + "Error occurred when sending the request to server: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Picks 0..99 and nudges it by one so its parity encodes the license. For example, 37 with a
   * valid license becomes 38, 42 without one becomes 43, and 99 with a valid license becomes 100.
   */
  private void addIdeLicenseHeader(Map<String, String> headers) {
    int value = random.nextInt(100);
    boolean valid = transaction.hasValidLicense();

    // we need even value for a license to be valid and vice versa
    if (valid && (value % 2) != 0) {
      value++;
    } else if (!valid && (value % 2) == 0) {
      value++;
    }

    headers.put("x-rebel-lsl", String.valueOf(value));

    // sign the concatenation of the lsl value and the session id
    String contents = headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId");
    // String.getBytes() uses the platform default charset.
    String sig = HexUtil.toHex(Sha256.digest(contents.getBytes()));
    headers.put("x-rebel-sig", sig);

    Map<String, String> additionalHeaders = transaction.getProject().getAdditionalHeaders();
    if (additionalHeaders != null) {
      // Added last, so project headers can replace any header set before, including x-rebel-lsl
      // and x-rebel-sig.
      headers.putAll(additionalHeaders);
    }
  }

  /**
   * Deletions send no body; for other operations the source is gzipped. With encryption on, the
   * body is encrypted before encryptHeaders, so the MAC covers the bytes actually sent.
   * IOExceptions are logged and rethrown as IO_EXCEPTION.
   */
  public RemotingResponse uploadFile(RebelAction rebelAction) throws IOException {
    Map<String, String> map = commonUploadHeaders();
    rebelAction.addMetadataHeaders(map);
    try {
      byte[] bytes = null;
      if (rebelAction.opType != OpType.fileDeleted) {
        try (InputStream inputStream = rebelAction.rebelFile.getSource().getInputStream()) {
          bytes = IoUtil.encodeGzip(inputStream);
        }
      }
      if (encryptionKey != null) {
        if (bytes != null) {
          bytes = encryptionKey.getCipher().encrypt(bytes);
        }
        map = encryptionKey.encryptHeaders(remoteIdHash, map, bytes);
      }
      return httpClient.makePostRequest(map, bytes);
    } catch (IOException e) {
      consoleLog.error("Remoting - file upload failed: {}", e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * The batch bytes are always gzipped and, with encryption on, encrypted before the MAC is
   * computed over them; x-rebel-batch marks the request.
   */
  public RemotingResponse uploadBatch(byte[] bytes) {
    Map<String, String> map = commonUploadHeaders();
    map.put("x-rebel-batch", "true");
    try {
      bytes = IoUtil.encodeGzip(bytes);
      if (encryptionKey != null) {
        bytes = encryptionKey.getCipher().encrypt(bytes);
        map = encryptionKey.encryptHeaders(remoteIdHash, map, bytes);
      }
      return httpClient.makePostRequest(map, bytes);
    } catch (IOException e) {
      consoleLog.error("Remoting - file upload failed: {}", e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Each call returns a fresh mutable map that callers extend with their own headers.
   */
  @NotNull
  private Map<String, String> commonUploadHeaders() {
    Map<String, String> map = new HashMap<String, String>();
    map.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
    map.put("x-rebel-transactionId", transaction.getId());
    map.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    map.put("x-rebel-deploymentId", transaction.getDeploymentId());
    return map;
  }

  /**
   * Only the first value recorded for a hash is kept; later calls with the same hash change
   * nothing, even if their value differs.
   */
  public static void insertHashForRemoteId(String hash, String projectName) {
    if (getRemoteIdForHash(hash) == null) {
      log.trace("Remote id " + projectName + " has hash " + hash);
      rebelHashesToRemoteIds.put(hash, projectName);
    }
  }

  /**
   * Returns null for a hash never recorded.
   */
  public static String getRemoteIdForHash(String hash) {
    return rebelHashesToRemoteIds.get(hash);
  }
}
