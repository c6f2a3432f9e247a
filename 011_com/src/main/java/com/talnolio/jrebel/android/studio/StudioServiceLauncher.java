/*
 * Configures a service launch for one connected Android device. It adds the debugger setting,
 * service id, activity flags and pm install options to the RunConfig. It also describes the target
 * device, including the adb executable path, as DeviceInfo. ServiceLauncher calls configureBuilder
 * and then createRuntimeInfo while building the service's JVM parameters.
 */
package com.talnolio.jrebel.android.studio;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.google.common.base.Splitter;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.args.StudioArguments;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioServiceLauncher extends ServiceLauncher {

  private static final Logger logger = LoggerFactory.getLogger(StudioServiceLauncher.class);

  private final boolean debugEnabled;
  private final String applicationId;
  private final String pmInstallOptions;
  private final String javaOptions;
  private final IDevice device;

  public StudioServiceLauncher(final Project project,
                               final StudioArguments arguments,
                               final ServiceLicense license, final String moduleName,
                               final String baseDevBootrum,
                               final String buildConfigName,
                               final String applicationActivityClass,
                               final String userEmail,
                               final boolean debugEnabled,
                               final String applicationId,
                               final String pmInstallOptions,
                               final String javaOptions, IDevice device) {
    super(project, arguments, license, moduleName, baseDevBootrum, buildConfigName, applicationActivityClass, userEmail);
    this.debugEnabled = debugEnabled;
    this.applicationId = applicationId;
    this.pmInstallOptions = pmInstallOptions;
    this.javaOptions = javaOptions;
    this.device = device;
  }

  @Override
  protected void configureBuilder(final RunConfig.RunConfigBuilder builder) {
    // A null javaOptions leaves the activity extra flags null; otherwise they are split on single
    // spaces.
    builder
      .setAttachDebugger(debugEnabled)
      .setServiceId(applicationId)
      .setActivityExtraFlags(Optional.ofNullable(javaOptions).map(StudioServiceLauncher::splitJavaOptions).orElse(null));
    // Null or empty options keep the pm install options the base class took from the arguments;
    // non-empty ones replace them.
    if (pmInstallOptions != null && !pmInstallOptions.isEmpty()) {
      builder.setPmInstallOptions(splitPmInstallOptions(pmInstallOptions));
    }
  }

  @Override
  protected DeviceInfo createRuntimeInfo() throws ExecutionException {
    // Reads the serial, density, ABIs and API string from the device held since construction; the
    // adb lookup runs first and can abort the call with an ExecutionException.
    return DeviceInfo.builder()
      .setAdbExecutable(findAdbPath())
      .setDevice(device.getSerialNumber())
      .setDeviceDensity(device.getDensity())
      .setDeviceAbis(device.getAbis())
      .setDeviceVersion(device.getVersion().getApiString()).build();
  }

  private static Path findAdbPath() throws ExecutionException {
    try {
      AndroidDebugBridge bridge = AndroidDebugBridge.getBridge();
      // Without a bridge there is no adb location; this IllegalStateException, like any reflection
      // or cast failure, is rethrown below as an ExecutionException with the cause attached.
      if (bridge == null) {
        throw new IllegalStateException("Android Debug Bridge has not been initialized yet.");
      }
      // The ADB location is only available through a private field
      Field field = AndroidDebugBridge.class.getDeclaredField("mAdbOsLocation");
      field.setAccessible(true);
      Path adbPath = Paths.get((String) field.get(bridge));
      logger.debug("Found ADB executable: {}", adbPath);
      return adbPath;
    } catch(Exception e) {
      throw new ExecutionException("Could not detect ADB executable.", e);
    }
  }

  private static List splitJavaOptions(final String javaOptions) {
    // Splitter.on(' ') keeps empty pieces, so "-a  -b" gives [-a, , -b].
    return Splitter.on(' ').splitToList(javaOptions);
  }

  private static List splitPmInstallOptions(final String pmInstallOptions) {
    return Splitter.on(' ').splitToList(pmInstallOptions);
  }

}
