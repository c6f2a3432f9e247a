/*
 * Makes the current process the owner of a PID file. An existing file is claimed by moving it
 * aside, the process it names is terminated, and the current PID is then written. checkPid
 * prepares a temporary path and calls checkAndWrite, retrying once when another process created
 * the PID file first. Any other failure, or a second collision, surfaces as IllegalStateException.
 * A PidHandler supplies the current PID and does the termination.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.retry.RetryException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PidChecker {

  private static final Logger log = LoggerFactory.getLogger(PidChecker.class.getName() + ".PidCheck-" + new Object().hashCode());

  public static void checkPid(final Path pidFile) {
    PidHandler pidHandler = new ProcessChecker();
    log.debug("Started PID check.");
    try {
      Files.createDirectories(pidFile.getParent());
      String fileName = pidFile.getFileName().toString();
      // Reserve a unique temporary path next to the PID file.
      Path tempLocation = Files.createTempFile(pidFile.getParent(), FilenameUtils.getBaseName(fileName), FilenameUtils.getExtension(fileName));
      // Only the unique name is needed; the file is removed so the path can serve as a move
      // destination.
      Files.delete(tempLocation);
      try {
        checkAndWrite(pidFile, tempLocation, pidHandler);
      } catch (RetryException e) {
        log.debug("Retrying.");
        checkAndWrite(pidFile, tempLocation, pidHandler);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Could not check and write PID file at " + pidFile, e);
    }
    log.debug("Finished PID check.");
  }

  private static void checkAndWrite(Path pidFile, Path secretTmp, final PidHandler pidHandler) {
    try {
      // Moving the file claims it: a second process moving the same file finds nothing and skips
      // termination.
      if (moveIfPresent(pidFile, secretTmp)) {
        // Has PID file.
        String oldPid = new String(Files.readAllBytes(secretTmp)).trim();
        // A non-numeric file makes parseInt throw, which checkPid reports as
        // IllegalStateException.
        Integer oldPidInt = Integer.parseInt(oldPid);
        log.debug("Old PID found: {}", oldPidInt);
        Files.delete(secretTmp);
        pidHandler.terminate(oldPidInt);
      } else {
        log.debug("No old PID found.");
      }
      final int myPid = pidHandler.getPid();
      log.debug("Writing my PID: {}", myPid);
      // CREATE_NEW fails if another process wrote the file after the move, and that failure
      // becomes a RetryException for checkPid to retry.
      try (OutputStream out = Files.newOutputStream(pidFile, StandardOpenOption.CREATE_NEW)) {
        out.write(String.valueOf(myPid).getBytes());
      } catch (FileAlreadyExistsException e) {
        log.debug("Could not write my PID: {} {}", myPid, e.toString());
        throw new RetryException(e.toString());
      }
      // Delete the PID file on exit.
      pidFile.toFile().deleteOnExit();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  private static boolean moveIfPresent(Path src, Path dest) throws IOException {
    try {
      try {
        // try an atomic move first
        Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        log.debug("Could not move {} to {} atomically:", src, dest, e);
        Files.move(src, dest);
      }
    } catch (NoSuchFileException e) {
      // False means no PID file existed, so no process is terminated.
      return false;
    }
    return true;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
