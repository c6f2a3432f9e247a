package com.android.tools.idea.run;

import com.android.ddmlib.IDevice;
import com.google.common.util.concurrent.ListenableFuture;

/** Stand-in for Android Studio's AndroidDevice: a device the run goes to, once it is launched. */
public interface AndroidDevice {
  ListenableFuture<IDevice> getLaunchedDevice();
}
