/*
 * Describes remote synchronization failures as a runtime exception that carries an ErrorCode and,
 * when known, the version the server reported. The ErrorCode constants hold the user-facing text,
 * and the exception message defaults to that text. fromServerResponse turns a server's reason
 * string and message into an exception. For the two missing-project codes it rewrites the server
 * text into a shared warning that names the project ID. shouldShowUpgradeWarning combines the
 * stored version with the code's flag.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.net.RemotingClient;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemotingException extends RuntimeException {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingException.class);
  /**
   * Filled by String.format with the project ID from either replace method, so the result always
   * has the same wording whether the server sent a hash or an ID.
   */
  private static final String MISSING_MODULE_WARNING_PATTERN =
      "Warning: Cannot find a project with ID '%s' on this remote server." +
          " Maybe it is not deployed, or project's ID in rebel-remote.xml is different on the server.";

  private static final long serialVersionUID = 1L;

  /**
   * Set by every constructor; serverVersion stays null unless the private constructor receives
   * one.
   */
  private ErrorCode errorCode;
  private String serverVersion;

  /**
   * Constant names matter as well as their texts, because fromServerResponse resolves the server's
   * reason string with valueOf, so renaming a constant changes which server replies it matches.
   */
  public enum ErrorCode {
    ERR_UNKNOWN_REBEL_ID("Cannot find project on the remote server. Possible reasons: project not deployed, incorrect project ID in rebel-remote.xml."),
    ERR_UNKNOWN_REBEL_HASH("Cannot find project on the remote server. Possible reasons: project not deployed, incorrect project ID in rebel-remote.xml."),
    ERR_SIGNATURE_ERROR("Signature rejected."),
    ERR_SIGNATURE_INVALID("Signature rejected."),
    ERR_OLD_VERSION("JRebel version on the remote server out of date. Update JRebel on the remote server."),
    ERR_CANNOT_SAVE_FILE("Cannot save file."),

    ERR_IO_EXCEPTION("Server did not respond.", true),
    ERR_COMMIT_FAILED("Failed to commit changes to the remote server."),
    ERR_UPLOAD_FAILED("Failed to upload files to the remote server."),
    ERR_ROLLBACK_FAILED("Rollback failed."),

    ERR_MISSING_VERSION("Client Version is required in the header"),
    ERR_INCORRECT_PASSWORD("Remote password not matching on server."),
    ERR_MISSING_SESSION_ID("Missing session ID."),
    ERR_MISSING_DEPLOYMENT_ID("Remote server did not return a deploymentId."),
    ERR_MISSING_TRANSACTION_ID("Remote server did not return a transactionId."),
    ERR_ENCRYPTION_NOT_ENABLED("Synchronization failed: remote server does not have encryption enabled."),
    ERR_AUTHORISATION_REQUIRED("Synchronization failed: remote server requires password."),
    ERR_HTTPAUTH_REQUIRED("Remote server requires http authorization.", true),
    ERR_PROXY_AUTH_REQUIRED("Proxy authentication required", true),
    ERR_NO_VALID_LICENSE("No valid license."),
    ERR_DUPLICATE_DEPLOYMENT_ID("Detected duplicate remote rebel id on server."),
    ERR_UPGRADE_NEEDED(
        "JRebel agent on remote server out of date! The JRebel agent on remote server is not compatible with your IDE plugin."
            + " Upgrade to the latest JRebel version on the remote server."),
    ERR_UNKNOWN("Unknown response. It is possible that remote server support is not activated on the server.", true),

    CRYPTO_EXCEPTION("Handshake failed."),
    NO_REMOTING("JRebel remote server did not respond. The remote server has to be started with the JVM argument: -Drebel.remoting_plugin=true.", true),
    IO_EXCEPTION("Unexpected IO exception.", true),
    CONNECTION_FAILURE("Failure connecting with server", true),
    REBEL_REMOTE_PARSE_FAIL("Failed to parse rebel-remote.xml."),
    REBEL_REMOTE_SAVE_FAIL("Failed to save rebel-remote.xml."),
    INVALID_URL("JRebel remote server URL is not defined.", true),
    HTTP_CLIENT_INIT_ERROR("Cannot initialize HTTP Client.", true),
    ERR_SKIPPING_TRANSACTION("Skipping synchronization to server due to previous errors"),
    ERR_PROTOCOL_ERROR("Synchronization failed: communication error. Check JRebel log for details.");


    private final String message;
    /**
     * True for failures that did not come back as an agent reply (no answer, HTTP or proxy auth,
     * unknown reply, client-side setup); shouldShowUpgradeWarning returns false for these.
     */
    private final boolean isNonAgentResponse;

    private ErrorCode(String message) {
      this(message, false);
    }

    private ErrorCode(String message, boolean isNonAgentResponse) {
      this.message = message;
      this.isNonAgentResponse = isNonAgentResponse;
    }

    /**
     * Returning the message makes every constructor that passes errorCode.toString() use this
     * human-readable text as the exception message.
     */
    @Override
    public String toString() {
      return message;
    }

    /**
     * Both lookup codes mean the project is not on that server; SyncOperation uses this to drop
     * such failures from mixed-result notifications.
     */
    public boolean isMissingModuleError() {
      return ERR_UNKNOWN_REBEL_ID.equals(this) || ERR_UNKNOWN_REBEL_HASH.equals(this);
    }

    private boolean isNonAgentResponse() {
      return isNonAgentResponse;
    }
  }

  public RemotingException(ErrorCode errorCode) {
    this(errorCode, errorCode.toString(), (String) null);
  }

  /**
   * The string argument is stored as the server version, while the exception message is still the
   * code's own text.
   */
  public RemotingException(ErrorCode errorCode, String message) {
    this(errorCode, errorCode.toString(), message);
  }

  private RemotingException(ErrorCode errorCode, String errorDescription, String serverVersion) {
    super(errorDescription);
    this.errorCode = errorCode;
    this.serverVersion = serverVersion;
  }

  /**
   * Cause-carrying constructors leave serverVersion null, so shouldShowUpgradeWarning depends only
   * on the code's flag for them.
   */
  public RemotingException(ErrorCode errorCode, Throwable cause) {
    super(errorCode.toString(), cause);
    this.errorCode = errorCode;
  }

  public RemotingException(ErrorCode errorCode, String errorDescription, Throwable cause) {
    super(errorDescription, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  /**
   * An unrecognised or null reason falls back to ERR_UNKNOWN. For example, reason
   * "ERR_OLD_VERSION" with errorMsg "   " yields that code's out-of-date text as the message.
   */
  public static RemotingException fromServerResponse(String reason, String errorMsg, String serverVersion) {
    ErrorCode code = null;
    if (reason != null) {
      try {
        code = ErrorCode.valueOf(reason);
      } catch (IllegalArgumentException e) {
        // do nothing
      }
    }

    if (code == null) {
      code = ErrorCode.ERR_UNKNOWN;
    }

    // A null or blank server message is replaced by the code's text, so the exception never
    // carries an empty message.
    if (errorMsg == null || errorMsg.trim().isEmpty()) {
      return new RemotingException(code, code.toString(), serverVersion);
    }
    // Only the two missing-project codes get their text rewritten. Any other code keeps the
    // server's message, trimmed.
    if (code.equals(ErrorCode.ERR_UNKNOWN_REBEL_HASH)) {
      errorMsg = replaceHashMessage(errorMsg);
    } else if (code.equals(ErrorCode.ERR_UNKNOWN_REBEL_ID)) {
      errorMsg = replaceMissingIdMessage(errorMsg);
    }
    return new RemotingException(code, errorMsg.trim(), serverVersion);
  }

  protected static String replaceHashMessage(String msg) {
    // Keeps only the lowercase letters and digits after "hash " and before " was". For example,
    // "module with hash ab12 was not found" gives "ab12".
    String hash = msg.replaceAll(".*hash ([a-z0-9]+) was.*", "$1");
    log.trace("Got msg: {}, hash: {}, remoteId: {}", msg, hash, RemotingClient.getRemoteIdForHash(hash));
    // The message is rewritten only when RemotingClient knows a remote ID for the hash; otherwise
    // the server's text is returned as it was.
    if (RemotingClient.getRemoteIdForHash(hash) != null) {
      return String.format(MISSING_MODULE_WARNING_PATTERN, RemotingClient.getRemoteIdForHash(hash));
    }
    return msg;
  }

  protected static String replaceMissingIdMessage(String msg) {
    // Extracts the quoted module ID from the server's message
    String remoteId = msg.replaceAll(".*module '(.*?)' was.*", "$1");
    log.trace("Got msg: {}, remoteId: {}", msg, remoteId);
    // For example, "module 'shop' was not found" gives "shop", and the result becomes the shared
    // warning naming 'shop'.
    if (!remoteId.trim().isEmpty()) {
      return String.format(MISSING_MODULE_WARNING_PATTERN, remoteId);
    }
    return msg;
  }

  public boolean shouldShowUpgradeWarning() {
    // Warns only when the server reported no version (null, empty or whitespace) and the code came
    // from an agent reply. For example, ERR_IO_EXCEPTION never warns.
    return StringUtils.isBlank(serverVersion) && !errorCode.isNonAgentResponse();
  }
}
