/*
 * Runs a file-system action through RetryingCallable. Selected failures are marked as retryable,
 * and the final failure is thrown unchecked.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.retry.OutOfRetriesException;
import com.talnolio.jrebel.android.util.retry.RetryException;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryHelper {

  private static final Logger log = LoggerFactory.getLogger(RetryHelper.class);

  public static <V> V callWithRetry(final Callable<V> callable) {
    Callable<V> r = new RetryingCallable<V>(new Callable<V>() {
      @Override
      public final V call() throws Exception {
        try {
          return callable.call();
        } catch(NoSuchFileException e) {
          log.debug("Retrying due to failure: {}", e.toString());
          throw new RetryException(e);
        } catch(FileSystemException e) {
          // Only the exact FileSystemException class is marked for retry. Subclasses such as
          // AccessDeniedException or FileAlreadyExistsException propagate at once.
          if (e.getClass().equals(FileSystemException.class)) {
            // except FileSystemSubClasses: NoSuchFileException, FileAlreadyExists, AcessDeniedException, etc
            log.error("Retrying due to failure:", e);
            throw new RetryException(e);
          } else {
            throw e;
          }
        }
      }
    }, Delays.fixed(1), 3);

    try {
      return r.call();
    } catch(OutOfRetriesException e) {
      // When retries ran out on a plain FileSystemException, the caller gets an IOException asking
      // for a restart instead. Any other exhausted cause rethrows the OutOfRetriesException
      // itself.
      if (e.getCause().getClass().equals(FileSystemException.class)) {
        throw sneakyThrow(new IOException("Failed to access file system, please try restarting your computer."));
      }

      throw sneakyThrow(e);
    } catch(Exception e) {
      // Any other exception, checked or not, is rethrown unchanged without being declared.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
