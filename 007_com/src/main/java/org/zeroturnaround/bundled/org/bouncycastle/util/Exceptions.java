/*
 * Static factories that return a new IllegalArgumentException, IllegalStateException or
 * IOException built from a message and a cause; the caller throws the result, since nothing here
 * throws.
 */
package org.zeroturnaround.bundled.org.bouncycastle.util;

import java.io.IOException;

public class Exceptions
{
    public static IllegalArgumentException illegalArgumentException(String message, Throwable cause)
    {
        return new IllegalArgumentException(message, cause);
    }

    public static IllegalStateException illegalStateException(String message, Throwable cause)
    {
        return new IllegalStateException(message, cause);
    }

    public static IOException ioException(String message, Throwable cause)
    {
        return new IOException(message, cause);
    }
}
