/*
 * Checked exception for a failed activation, tagged with an ActivationError kind. An explicitly
 * typed exception keeps its own message. Wrapping another exception marks it UNEXPECTED, and
 * getMessage then builds the text from the cause through describeError. describeError in turn uses
 * isConnectionError to spot network failures.
 */
package com.zt.jrebel.android.license.ui;

import com.zt.license.server.client.LicenseServerException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit.RetrofitError;

public class ActivationException extends Exception {

    private final ActivationError type;


    public ActivationException(ActivationError type, String message) {
        super(message);
        this.type = type;
    }

    /**
     * Every wrapped exception is typed UNEXPECTED, whatever its class.
     */
    public ActivationException(Exception e) {
        super("Failed activating JRebel for Android", e);
        type = ActivationError.UNEXPECTED;
    }

    @Override
    public String getMessage() {
        // Kinds not listed here, such as OFFLINE or EULA_NOT_ACCEPTED, fall through to the plain
        // message.
        switch (getType()) {
            case EMAIL_INVALID:
            case FIRST_NAME_INVALID:
            case LAST_NAME_INVALID:
            case ALREADY_TRIALED:
            case MULTI_SEAT_EVAL:
                return super.getMessage();
            case UNEXPECTED:
                if (getCause() != null) {
                    // If the cause is itself an ActivationException, describeError returns that
                    // exception's own getMessage, so nested wrappers unwrap one level at a time.
                    return describeError(getCause());
                }
                break;
        }

        return super.getMessage();
    }

    /**
     * Order matters here: LocalIOException is an IOException, so it is tested first to keep its
     * own message instead of the connection check.
     */
    public static String describeError(Throwable error) {
        if (error == null) {
            return "Failed activating JRebel for Android";
        }

        if (error instanceof ActivationException) {
            return error.getMessage();
        } else if (error instanceof LocalIOException) {
            return error.getMessage();
        } else if (error instanceof IOException) {
            // An IOException that is not a connection error falls through to its plain message.
            if (ActivationException.isConnectionError(error)) {
                return "Check internet connection.";
            }
        } else if (error instanceof LicenseServerException) {
            return ((LicenseServerException) error).getDisplayMessage();
        }

        return error.getMessage();
    }

    /**
     * True only when error has a cause and either that cause is a RetrofitError or error itself is
     * a SocketTimeoutException or UnknownHostException. For example, a bare UnknownHostException
     * with no cause returns false.
     */
    public static boolean isConnectionError(Throwable error) {
        if (error == null) {
            return false;
        }

        Throwable cause = error.getCause();
        if (cause == null) {
            return false;
        }

        return (cause instanceof RetrofitError) || (error instanceof SocketTimeoutException) || (error instanceof UnknownHostException);
    }

    public ActivationError getType() {
        return type;
    }

    public enum ActivationError {
        ALREADY_TRIALED,
        FIRST_NAME_INVALID,
        LAST_NAME_INVALID,
        EMAIL_INVALID,
        EULA_NOT_ACCEPTED,
        OFFLINE,
        MULTI_SEAT_EVAL,
        UNEXPECTED
    }
}
