/*
 * Blocks a reload loop until a trigger arrives, either as a request pushed through request or as a
 * change in a trigger file's modification time. waitForTrigger checks both in a loop, calling
 * awaitCancellation(50) on the token before each check, and stores the outcome in the trigger and
 * restart fields. getTriggerTime then reports that trigger's timestamp, or the caller's value when
 * no trigger has been stored. Requests can arrive from other threads because they pass through a
 * blocking queue.
 */
package com.talnolio.jrebel.android;

import com.google.gson.Gson;
import com.zt.jrebel.android.ide.spi.json.Trigger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerFile {

  private static final Logger logger = LoggerFactory.getLogger(TriggerFile.class);

  private final Path triggerFile;
  /**
   * Modification time seen at construction or at the last accepted file trigger; while null, the
   * file's next appearance always counts as a trigger.
   */
  private Long lastModified;
  /**
   * Stays null until waitForTrigger accepts a trigger, which makes getTriggerTime fall back to the
   * caller's timestamp.
   */
  Trigger trigger = null;
  private final Gson gson;
  /** The triggers sent over the service's HTTP API (ServiceEndPoint.triggerReload), with their restart flag. */
  private final BlockingQueue<Map.Entry<Trigger, Boolean>> requests = new LinkedBlockingQueue<>();
  /**
   * Written together with trigger: the queued flag for requests, and false for file triggers.
   */
  boolean restart;

  public TriggerFile(Path triggerFile) {
    this.triggerFile = triggerFile;
    gson = new Gson();
    // Recording an existing file's time here means a file left from before construction fires only
    // once it is modified again.
    if (triggerFile != null && Files.exists(triggerFile)) {
      try {
        lastModified = Files.getLastModifiedTime(triggerFile).toMillis();
      } catch (IOException e) {
        logger.warn("Failed reading lastModified TS of trigger", e);
      }
    }
  }


  /** A trigger from the IDE's Apply Changes; with restart, the loop ends for a restart of the app. */
  public final void request(boolean restart, Trigger trigger) {
    requests.add(new AbstractMap.SimpleImmutableEntry<>(trigger, restart));
  }

  public final long getTriggerTime(long triggeredTS) {
    if (trigger == null) {
      logger.debug("Last trigger was null using last time from reloadProcessStarted!");
      return triggeredTS;
    }
    return trigger.triggerAt;
  }

  @SneakyThrows
  public final void waitForTrigger(CancellationToken cancellationToken) {
    logger.debug("Waiting for the trigger file to appear.");
    while (true) {
      cancellationToken.awaitCancellation(50);
      // The queue is checked before the file, so a queued request wins when both are pending.
      Map.Entry<Trigger, Boolean> request = requests.poll();
      if (request != null) {
        logger.debug("Trigger received: {}", request.getKey());
        trigger = request.getKey();
        restart = request.getValue();
        break;
      }
      if (triggerFile != null && Files.exists(triggerFile)) {
        FileTime ts = Files.getLastModifiedTime(triggerFile);
        // Any change in modification time counts, whether earlier or later: if lastModified is
        // 1000 and the file is now stamped 900, it still triggers.
        if (lastModified == null || ts.toMillis() != lastModified) {
          lastModified = ts.toMillis();
          logger.debug("Trigger file appeared.");
          restart = false;
          // reset trigger
          trigger = new Trigger(-1L, lastModified, null);
          // The fallback trigger built from the file time stays in place when the file is empty or
          // its content cannot be read or parsed.
          try {
            byte[] fileContent;
            if ((fileContent = Files.readAllBytes(triggerFile)).length > 0) {
              if (logger.isDebugEnabled()) {
                logger.debug("Reading trigger file content \"{}\" to Trigger object", new String(fileContent, StandardCharsets.UTF_8));
              }
              trigger = gson.fromJson(new String(fileContent, "UTF-8"), Trigger.class);
            } else {
              logger.debug("Defaulting to non-exact timestamp.");
            }
          } catch (Exception ex) {
            logger.debug("Could not read timestamp from the file, falling back to non-exact timestamp", ex);
          }
          // This break sits outside the try block, so even a failed parse ends the wait with the
          // fallback trigger.
          break;
        }
      }
    }
  }
}
