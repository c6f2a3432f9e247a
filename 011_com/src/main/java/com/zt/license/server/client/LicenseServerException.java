package com.zt.license.server.client;

/**
 * An error answer of the license server: the server's message, and the text shown to the user.
 */
public class LicenseServerException extends Exception {

    private final String errorMessage;

    public LicenseServerException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDisplayMessage() {
        return "License server: " + errorMessage;
    }
}
