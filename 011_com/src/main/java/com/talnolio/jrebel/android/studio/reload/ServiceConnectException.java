package com.talnolio.jrebel.android.studio.reload;

/**
 * The running service could not be reached (it has stopped): the changes are applied by a new start instead.
 */
class ServiceConnectException extends RuntimeException {
  ServiceConnectException(Throwable cause) {
    super(cause);
  }
}
