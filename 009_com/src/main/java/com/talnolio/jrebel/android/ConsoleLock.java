package com.talnolio.jrebel.android;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock that the console writers hold while writing, so that lines of several threads don't mix.
 */
public final class ConsoleLock {
    private static final ReentrantLock LOCK = new ReentrantLock();

    public static void lock() {
        LOCK.lock();
    }

    public static void unlock() {
        LOCK.unlock();
    }
}
