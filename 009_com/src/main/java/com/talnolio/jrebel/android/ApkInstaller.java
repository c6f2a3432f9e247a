/*
 * Installs an APK on a device through adb in three steps: it pushes the file to a temporary device
 * path derived from the package name, runs pm install on that path, and then removes the temporary
 * file whether or not installing succeeded. Each step is recorded as a task on the caller's
 * timeline worker.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.talnolio.jrebel.android.util.install.InsufficientStorageException;
import com.talnolio.jrebel.android.util.install.ReinstallIncompatibleException;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

public class ApkInstaller {
    private static final Logger logger = LoggerFactory.getLogger(ApkInstaller.class);

    public static void installApk(DeviceSession session, String packageName, Path apkPath, Worker worker) {
        JRebelTempPath tempDir = JRebelTempPath.forName(packageName);
        // The temporary device path is the package's in-app temp path with ".apk" appended.
        String tempPath = tempDir.pathInApp + ".apk";
        Task pushTask = worker.addTask("Push APK");
        String output;
        ProcessResult result = AdbRunner.execute(session.command("push", apkPath.toString(), tempPath).redirectOutput(Slf4jStream.ofCaller().asDebug()).readOutput(true).timeout(1, TimeUnit.MINUTES));
        output = result.getOutput().getString();
        // The output is checked for a full device before the exit status, so that case raises
        // InsufficientStorageException rather than the generic exit-value error.
        String pushFailedErrorString = "No space left on device";
        if (output.contains(pushFailedErrorString)) {
            throw new InsufficientStorageException();
        }

        if (result.getExitValue() != 0) {
            throw new InvalidExitValueException("adb push failed, exit value: " + result.getExitValue() + ", output was: " + output, result);
        }
        pushTask.finish();
        try {
            runInstall(session, packageName, tempPath, worker);
        } finally {
            removeApk(session, tempPath);
        }

    }

    private static void runInstall(DeviceSession session, String packageName, String apkPath, Worker worker) {
        Task installTask = worker.addTask("Install");
        try {

            // The "-r" flag replaces an installed app; when pm reports an incompatible reinstall,
            // the app is uninstalled and installed again without "-r".
            ClassNameMapper.executeInstall(session.command("shell", "pm", "install", "-r", apkPath));
        } catch (ReinstallIncompatibleException ex) {
            logger.debug("Uninstalling existing application due to {}", ex.getMessage());
            Task uninstallTask = worker.addTask("Uninstall");
            ClassNameMapper.uninstall(session, packageName);
            uninstallTask.finish();

            logger.debug("Installing application again.");
            Task installAgain = worker.addTask("Install Again");
            ClassNameMapper.executeInstall(session.command("shell", "pm", "install", apkPath));
            installAgain.finish();
            return;
        }
        installTask.finish();
    }

    private static void removeApk(DeviceSession session, String absolutePath) {
        CommandRunner.run(session.command("shell", "rm", absolutePath));
    }

}
