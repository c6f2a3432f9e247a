/*
 * Holds named, serializable metadata and moves it to and from disk with Java serialization. Both
 * read and deepCopy deserialize and then put a new single-permit Semaphore on source.reloadLock,
 * so each instance they return carries a lock created for it.
 */
package com.talnolio.jrebel.android;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;

import lombok.SneakyThrows;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedMetadata implements Serializable {

  public static final Logger log = LoggerFactory.getLogger(CachedMetadata.class);

  /** Returned by {@link #toString()}. */
  private final String name;

  public volatile ClassSource source;

  public volatile LockedState state;

  public CachedMetadata(String name) {
    this.name = name;
  }

  /**
   * Needs source to be set; it replaces source's reloadLock with a new Semaphore that has one
   * permit.
   */
  private void initSemaphore() {
    source.reloadLock = new Semaphore(1);
  }

  @Override
  public String toString() {
    return name;
  }

  @SneakyThrows
  public static CachedMetadata read(Path file) throws InterruptedException {
    log.debug("Reading metadata.");
    CachedMetadata result;
    try (InputStream input = Files.newInputStream(file)) {
      try (InputStream buffered = new BufferedInputStream(input)) {
        result = SerializationUtils.deserialize(buffered);
      }
    }
    catch (SerializationException e) {
      // an interrupted read surfaces as a closed channel
      if (e.getCause() instanceof ClosedByInterruptException) {
        // The new exception has no cause attached, so callers see a plain InterruptedException.
        InterruptedException ie = new InterruptedException();
        throw ie;
      }
      else {
        throw e;
      }
    }
    result.initSemaphore();
    // The file is sized again only for this log message.
    log.debug("Read {} ({} bytes)", file, Files.size(file));
    return result;
  }

  public final void write(Path file) throws java.io.IOException {
    try (java.io.OutputStream output = Files.newOutputStream(file)) {
      SerializationUtils.serialize(this, output);
    }
  }

  public final CachedMetadata deepCopy() {
    CachedMetadata copy = SerializationUtils.clone(this);
    copy.initSemaphore();
    return copy;
  }

  /**
   * Delegates to deepCopy, so a clone is a full serialized copy with its own lock rather than
   * Object's shallow copy.
   */
  @Override
  public Object clone() {
    return deepCopy();
  }
}
