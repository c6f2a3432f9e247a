/*
 * Starts the agent status service of an app over adb and waits for it to report. startAgent first
 * pushes an empty temporary file to the app's status path and makes it world-writable. It then
 * launches the service with that path as an extra and hands over to waitForStatus, which polls the
 * same file until it holds a JSON object. Each adb step and each pause is recorded as a timed task
 * on the given worker.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.AgentStatusInfo;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

public class AgentStarter {

  private static final Logger LOG = LoggerFactory.getLogger(AgentStarter.class);

  public static AgentStatusInfo startAgent(DeviceSession device, Integer apiLevel, String application, long timeoutInMilis, Worker worker)
      throws IOException, InterruptedException {
    AgentStatusInfo result;

    String jrebelStatusPath = statusFilePath(application);
    // The local file only provides empty content for the push; the finally block removes it
    // whether or not the push and chmod succeed.
    File tempFile = File.createTempFile("jrebel", "emptyfile");
    try {
      Task t = worker.addTask("ADB Push");
      runAdb(device, "push", tempFile.getAbsolutePath(), jrebelStatusPath);
      t.finish();
      t = worker.addTask("Chmod");
      runAdb(device, "shell", "chmod", "0777", jrebelStatusPath);
      t.finish();
    } finally {
      if (!tempFile.delete()) {
        LOG.warn("Could not delete file {}", tempFile);
      }
    }

    String[] startServiceCommand = new String[]{"shell", "am", "startservice",
          "--es", "statusPath", jrebelStatusPath, "-n",
          application + "/com.talnolio.jrebel.android.boot.AgentStatusService"};
    // A null API level is treated like an older device, so the command keeps no user option.
    if (apiLevel != null && apiLevel >= 17) {
      // API 17 and newer get an explicit user for "am"
      startServiceCommand = new String[]{"shell", "am", "startservice",
            "--user", "0",
            "--es", "statusPath", jrebelStatusPath, "-n",
            application + "/com.talnolio.jrebel.android.boot.AgentStatusService"};
    }

    Task t = worker.addTask("Start Service");
    String adbOutput = runAdb(device, startServiceCommand);
    t.finish();
    // Any occurrence of "Error" in the adb output counts as a failed start and yields null without
    // polling.
    if (adbOutput.contains("Error")) {
      result = null;
    } else {
      // Polling here uses a fixed limit of 15 seconds.
      result = waitForStatus(device, application, 15 * 1000, worker);
    }

    return result;
  }

  /**
   * Returns the parsed status, or null once the deadline has passed. Read failures and malformed
   * JSON are logged at debug level and retried. The deadline is checked only after each 300 ms
   * sleep, so at least one read always happens. With 15000 ms the loop ends by the 50th read at
   * the latest, because each pass takes at least 300 ms.
   */
  public static AgentStatusInfo waitForStatus(DeviceSession device, String application, long timeout, Worker worker) throws InterruptedException {
    String jrebelStatusPath = statusFilePath(application);
    long endTime = System.currentTimeMillis() + timeout;
    while (true) {
      try {
        Task t = worker.addTask("Cat");
        String cat = DeviceFiles.read(device, jrebelStatusPath);
        t.finish();
        if (cat != null) {
          cat = cat.trim();
          // Content not wrapped in braces, such as the still-empty pushed file, is skipped and
          // read again after the pause.
          if (cat.startsWith("{") && cat.endsWith("}")) {
            return JsonMapper.gson().fromJson(cat, AgentStatusInfo.class);
          }
        }
      } catch (Exception e) {
        LOG.debug("Exception while reading status file: ", e);
      }

      Task sleepTask = worker.addTask("Sleep Before Cat");
      Thread.sleep(300);
      sleepTask.finish();
      if (System.currentTimeMillis() >= endTime) {
        break;
      }
    }

    return null;
  }

  /**
   * Runs one adb command for the device with a five second timeout. Output goes to the debug log
   * and is also captured, so callers can inspect the text. exitValueNormal makes a non-zero exit
   * fail the run.
   */
  private static String runAdb(DeviceSession device, String... command) {
    ProcessExecutor process = device.command(command)
        .exitValueNormal()
        .redirectOutput(Slf4jStream.ofCaller().asDebug())
        .readOutput(true)
        .timeout(5, TimeUnit.SECONDS);
    return AdbRunner.execute(process).getOutput().getString();
  }

  /**
   * Appends ".status" to the device temp path derived from the package name, so startAgent and
   * waitForStatus always address the same file.
   */
  public static String statusFilePath(String packageName) {
    return JRebelTempPath.forName(packageName).path + ".status";
  }
}
