package com.zt.license.server.client.http;

/**
 * Signing or verifying the data exchanged with the license server failed.
 */
public class SigningException extends RuntimeException {

    public SigningException(String message, Throwable cause) {
        super(message, cause);
    }

    public SigningException(Throwable cause) {
        super(cause);
    }
}
