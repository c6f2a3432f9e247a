/*
 * IOException subtype whose message describeError shows unchanged instead of running the
 * connection check.
 */
package com.zt.jrebel.android.license.ui;

import java.io.IOException;

public class LocalIOException extends IOException {
    public LocalIOException(String s) {
        super(s);
    }

    public LocalIOException(IOException e) {
        super(e);
    }
}
