package com.talnolio.jrebel.remoting;

public class RemotingException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public enum ErrorCode {
    /**
     * returned by the beginTransaction if the specific rebel id is unknown
     */
    ERR_UNKNOWN_REBEL_ID,

    /**
     * failed to verify client signature
     */
    ERR_SIGNATURE_ERROR,

    /**
     * incompatible old version of rebel
     */
    ERR_OLD_VERSION,

    ERR_CANNOT_SAVE_FILE,
    ERR_IO_EXCEPTION,
    ERR_COMMIT_FAILED,
    ERR_ROLLBACK_FAILED,

    ERR_MISSING_SESSION_ID,

    ERR_MISSING_DEPLOYMENT_ID,

    ERR_MISSING_TRANSACTION_ID,

    /** the rest of the errors */
    ERR_UNKNOWN,
    CRYPTO_EXCEPTION,
    NO_REMOTING,

    /** IO Exception on the client side of the transaction */
    IO_EXCEPTION,

    /** Client side error code for Invalid or malformed Url */
    INVALID_URL,
  }

  /**
   * This is null when one of the two constructors without an error code is used, so callers of
   * getErrorCode must allow for null.
   */
  private ErrorCode errorCode;

  public RemotingException(ErrorCode errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public RemotingException(ErrorCode errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public RemotingException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemotingException(String string) {
    super(string);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

}
