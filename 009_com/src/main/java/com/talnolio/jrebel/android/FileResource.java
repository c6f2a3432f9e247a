/*
 * Wraps one file on disk as a resource under a caller-chosen name. Reads go to the file system on
 * every call, so a file deleted after scanning turns into a FileConflictException raised through
 * fileGoneError. Any other IOException is rethrown unchanged through sneakyThrow, even though the
 * methods declare no checked exceptions.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.ExpectedServiceException;
import com.zt.jrebel.android.service.FileConflictException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <strong>CAUTION:</strong> Files might disappear at any point. If that happens, this class
 * will throw an ExpectedServiceException with a user-friendly message.
 */
public class FileResource implements Resource {

  private static final Logger logger = LoggerFactory.getLogger(FileResource.class);

  private final Path path;

  private final String name;

  public FileResource(Path path, String name) {
    this.path = path;
    this.name = name;
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final byte[] getBytes() {
    try {
      // The whole file is read on each call, and nothing is cached.
      return Files.readAllBytes(path);
    } catch (NoSuchFileException e) {
      throw fileGoneError(e);
    } catch (IOException e) {
      throw FileResource.<RuntimeException>sneakyThrow(e);
    }
  }

  @Override
  public final FileTime getLastModifiedTime() {
    try {
      return Files.getLastModifiedTime(path);
    } catch (NoSuchFileException e) {
      throw fileGoneError(e);
    } catch (IOException e) {
      throw FileResource.<RuntimeException>sneakyThrow(e);
    }
  }

  /**
   * Builds the exception instead of throwing it, so callers write "throw fileGoneError(e)" and the
   * compiler sees that the branch ends.
   */
  private ExpectedServiceException fileGoneError(NoSuchFileException e) {
    logger.debug("Could not read {}", name, e);
    return new FileConflictException("Class file was deleted while JRebel for Android was running.");
  }

  @Override
  public final Path getPath() {
    return this.path;
  }

  @Override
  public final String getPathString() {
    return path.toString();
  }

  @Override
  public final String getArchiveName() {
    return null;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
