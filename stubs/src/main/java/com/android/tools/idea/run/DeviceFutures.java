package com.android.tools.idea.run;

import com.android.ddmlib.IDevice;
import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Android Studio's DeviceFutures: the devices the device picker chose. */
public class DeviceFutures {
  private final List<AndroidDevice> devices;

  public DeviceFutures(List<AndroidDevice> devices) {
    this.devices = devices;
  }

  /** Devices that are online already. */
  public static DeviceFutures forDevices(Iterable<IDevice> devices) {
    List<AndroidDevice> result = new ArrayList<AndroidDevice>();
    for (IDevice device : devices) result.add(() -> Futures.immediateFuture(device));
    return new DeviceFutures(result);
  }

  public List<AndroidDevice> getDevices() {
    return devices;
  }
}
