package com.talnolio.jrebel.android.studio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A lock on a file, shared with the other IDEs and services of the machine.
 */
public class LockFile implements TimedLock {
  private final Path file;

  public LockFile(Path file) {
    this.file = file;
  }

  @Override
  public <T, E extends Exception> T runLocked(LockedCallable<T, E> callable, long timeout, TimeUnit unit)
      throws E, InterruptedException, TimeoutException {
    synchronized (LockFile.class) {
      FileChannel channel = open();
      try {
        FileLock lock = acquire(channel, System.currentTimeMillis() + unit.toMillis(timeout));
        try {
          return callable.call();
        } finally {
          release(lock);
        }
      } finally {
        release(channel);
      }
    }
  }

  private FileChannel open() {
    try {
      Files.createDirectories(file.getParent());
      return FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private FileLock acquire(FileChannel channel, long deadline) throws InterruptedException, TimeoutException {
    try {
      FileLock lock;
      while ((lock = channel.tryLock()) == null) {
        if (System.currentTimeMillis() > deadline) {
          throw new TimeoutException("Could not lock " + file);
        }
        Thread.sleep(100);
      }
      return lock;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void release(AutoCloseable closeable) {
    try {
      closeable.close();
    } catch (Exception e) {
      throw new IllegalStateException("Could not release the lock", e);
    }
  }
}
