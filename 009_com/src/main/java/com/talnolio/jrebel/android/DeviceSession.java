package com.talnolio.jrebel.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.exec.ProcessExecutor;

/**
 * The adb commands of the service to one device: the SDK's adb with the options that select the device.
 */
public class DeviceSession {
    public final DeviceSpec spec;

    public DeviceSession(DeviceSpec spec) {
        this.spec = spec;
    }

    /** adb, the device options, then the arguments. */
    public ProcessExecutor command(String... arguments) {
        List<String> command = new ArrayList<>();
        command.add(spec.sdk.path == null ? "adb" : spec.sdk.path.resolve("platform-tools").resolve("adb").toString());
        command.addAll(Arrays.asList(spec.target.adbOptions));
        command.addAll(Arrays.asList(arguments));
        return new ProcessExecutor(command);
    }

}
