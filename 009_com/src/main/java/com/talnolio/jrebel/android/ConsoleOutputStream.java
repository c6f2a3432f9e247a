package com.talnolio.jrebel.android;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * System.out and System.err of the service: writes under the console lock, and while the main thread has paused
 * the console (to print a final message) other threads wait.
 */
public final class ConsoleOutputStream extends FilterOutputStream {

    public ConsoleOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        ConsoleLock.lock();
        try {
            out.write(b);
        } finally {
            ConsoleLock.unlock();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ConsoleLock.lock();
        try {
            out.write(b, off, len);
        } finally {
            ConsoleLock.unlock();
        }
    }

    public static void pause() {
        ConsoleLock.lock();
    }

    public static void resume() {
        ConsoleLock.unlock();
    }
}
