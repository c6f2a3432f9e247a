/*
 * Unchecked exception for failures talking to a remote server, carrying an ErrorCode and, when
 * known, the server's version string. The code's text becomes the exception message unless
 * fromServerResponse receives a non-blank message from the server. shouldShowUpgradeWarning
 * combines the code and the version to decide whether to prompt for a server upgrade.
 */
package com.talnolio.jrebel.remoting;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class RemotingException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Each constant's text is its user-facing message and is what toString returns.
   * fromServerResponse looks constants up by name, so the names have to equal the codes the server
   * returns.
   */
  public enum ErrorCode {
    ERR_UNKNOWN_REBEL_ID("Cannot find project on the remote server. Possible reasons: project not deployed, incorrect project ID in rebel-remote.xml."),
    ERR_UNKNOWN_REBEL_HASH("Cannot find project on the remote server. Possible reasons: project not deployed, incorrect project ID in rebel-remote.xml."),
    ERR_SIGNATURE_ERROR("Signature rejected."),
    ERR_SIGNATURE_INVALID("Signature rejected."),
    ERR_OLD_VERSION("JRebel version on the remote server out of date. Update JRebel on the remote server."),
    ERR_CANNOT_SAVE_FILE("Cannot save file."),
    ERR_IO_EXCEPTION("Server did not respond."),
    ERR_COMMIT_FAILED("Failed to commit changes to the remote server."),
    ERR_UPLOAD_FAILED("Failed to upload files to the remote server."),
    ERR_ROLLBACK_FAILED("Rollback failed."),
    ERR_MISSING_SESSION_ID("Missing session ID."),
    ERR_MISSING_DEPLOYMENT_ID("Remote server did not return a deploymentId."),
    ERR_MISSING_TRANSACTION_ID("Remote server did not return a transactionId."),
    ERR_ENCRYPTION_NOT_ENABLED("Synchronization failed: remote server requires a password"),
    ERR_NO_VALID_LICENSE("No valid license."),
    ERR_UPGRADE_NEEDED("JRebel agent on remote server out of date! The JRebel agent on remote server is not compatible with your IDE plugin. Upgrade to the latest JRebel version on the remote server."),
    ERR_UNKNOWN("Unknown response. It is possible that remote server support is not activated on the server."),

    CRYPTO_EXCEPTION("Handshake failed."),
    NO_REMOTING("JRebel remote server did not respond. The remote server has to be started with the JVM argument: -Drebel.remoting_plugin=true."),
    IO_EXCEPTION("Unexpected IO exception."),
    REBEL_REMOTE_PARSE_FAIL("Failed to parse rebel-remote.xml."),
    REBEL_REMOTE_SAVE_FAIL("Failed to save rebel-remote.xml."),

    INVALID_URL("JRebel remote server URL is not defined."),
    HTTP_CLIENT_INIT_ERROR("Cannot initialize HTTP Client."),
    ERR_PROTOCOL_ERROR("Synchronization failed: communication error. Check JRebel log for details."),
    ;
    private final String message;
    ErrorCode(String message) {
      this.message = message;
    }

    public String toString() {
      return message;
    }
  }

  /**
   * Codes for which shouldShowUpgradeWarning always answers false, whatever the server version.
   */
  private static EnumSet<ErrorCode> noServerResponse = EnumSet.of(ErrorCode.ERR_IO_EXCEPTION,
    ErrorCode.IO_EXCEPTION, ErrorCode.INVALID_URL, ErrorCode.NO_REMOTING, ErrorCode.ERR_UNKNOWN, ErrorCode.HTTP_CLIENT_INIT_ERROR);

  private ErrorCode errorCode;
  private String serverVersion;
  
  public RemotingException(ErrorCode errorCode) {
    this(errorCode, errorCode.toString(), null);
  }

  public RemotingException(ErrorCode errorCode, String serverVersion) {
    this(errorCode, errorCode.toString(), serverVersion);
  }

  private RemotingException(ErrorCode errorCode, String message, String serverVersion) {
    super(message);
    this.errorCode = errorCode;
    this.serverVersion = serverVersion;
  }
  
  /**
   * Leaves serverVersion null, so shouldShowUpgradeWarning then depends only on the code.
   */
  public RemotingException(ErrorCode errorCode, Throwable e) {
    super(errorCode.toString(), e);
    this.errorCode = errorCode;
  }
  
  public ErrorCode getErrorCode() {
    return errorCode;
  }
  
  public String getServerVersion() {
    return serverVersion;
  }

  public static RemotingException fromServerResponse(String rebelResponse, String responseMessage, String serverVersion) {

    ErrorCode errorCode = null;
    if (rebelResponse != null) {
      try {
        // Enum valueOf is exact and case-sensitive. "ERR_OLD_VERSION" maps to that constant, while
        // "err_old_version" or any unknown name falls through to ERR_UNKNOWN.
        errorCode = ErrorCode.valueOf(rebelResponse);
      }
      catch (IllegalArgumentException iae) {
        // just ignore, by default show generic ERR_UNKNOWN message
      }
    }

    if (errorCode == null) {
      errorCode = ErrorCode.ERR_UNKNOWN;
    }

    // A null or whitespace-only server message falls back to the code's own text; otherwise the
    // trimmed server text is used. For example, ("ERR_OLD_VERSION", "  ", v) yields the
    // out-of-date message.
    if (responseMessage == null || responseMessage.trim().isEmpty()) {
      return new RemotingException(errorCode, errorCode.toString(), serverVersion);
    }

    return new RemotingException(errorCode, responseMessage.trim(), serverVersion);
  }
  
  /**
   * True when no server version is known (null, empty or blank) and the code is outside
   * noServerResponse. For example, ERR_UNKNOWN_REBEL_ID with a null version gives true, while
   * ERR_IO_EXCEPTION gives false.
   */
  public boolean shouldShowUpgradeWarning() {
    return StringUtils.isBlank(serverVersion) && !noServerResponse.contains(errorCode);
  }
  
}
