package org.jetbrains.android.sdk;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

/**
 * Stand-in for the Android plug-in's AndroidSdkUtils: the debug bridge of the IDE, started once with the adb of the
 * project's SDK (sdk.dir of its local.properties, as Android Studio reads it), and the devices that adb lists online
 * (ddmlib's own list needs adb's server, which the SDK's adb stand-in is not).
 */
public class AndroidSdkUtils {
  public static synchronized AndroidDebugBridge getDebugBridge(Project project) {
    File local = new File(project.getBasePath(), "local.properties");
    if (AndroidDebugBridge.getBridge() == null && local.isFile()) {
      Properties properties = new Properties();
      try (Reader in = new FileReader(local)) {
        properties.load(in);
        Constructor<AndroidDebugBridge> create = AndroidDebugBridge.class.getDeclaredConstructor();
        create.setAccessible(true);
        AndroidDebugBridge bridge = create.newInstance();
        set(bridge, "mAdbOsLocation", new File(properties.getProperty("sdk.dir"), "platform-tools/adb").getAbsolutePath());
        set(null, "sThis", bridge);
      } catch (IOException | ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot start adb of " + local, e);
      }
    }
    return AndroidDebugBridge.getBridge();
  }

  private static void set(AndroidDebugBridge bridge, String name, Object value) throws ReflectiveOperationException {
    Field field = AndroidDebugBridge.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(bridge, value);
  }

  /** The devices of the bridge, else those that its adb lists online. */
  public static List<IDevice> getDevices(AndroidDebugBridge bridge) throws IOException, ReflectiveOperationException {
    List<IDevice> devices = new ArrayList<IDevice>(Arrays.asList(bridge.getDevices()));
    Field adb = AndroidDebugBridge.class.getDeclaredField("mAdbOsLocation");
    adb.setAccessible(true);
    String path = (String) adb.get(bridge);
    if (!devices.isEmpty() || !new File(path).canExecute()) return devices;
    for (String line : adb(path, "devices").split("\n")) {
      String[] device = line.split("\t");
      if (device.length == 2 && device[1].equals("device")) devices.add(device(path, device[0]));
    }
    return devices;
  }

  private static IDevice device(String adb, String serial) {
    return (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] {IDevice.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSerialNumber": case "toString": return serial;
        case "isOnline": return true;
        case "getProperty": return adb(adb, "-s", serial, "shell", "getprop", (String) args[0]);
        case "getDensity": return Integer.parseInt(adb(adb, "-s", serial, "shell", "getprop", "ro.sf.lcd_density"));
        case "getAbis": return Arrays.asList(adb(adb, "-s", serial, "shell", "getprop", "ro.product.cpu.abilist").split(","));
        case "getVersion": // sdklib's AndroidVersion
          return method.getReturnType().getConstructor(int.class, String.class)
              .newInstance(Integer.parseInt(adb(adb, "-s", serial, "shell", "getprop", "ro.build.version.sdk")), null);
        default: return null;
      }
    });
  }

  private static String adb(String... command) throws IOException {
    try (Scanner out = new Scanner(new ProcessBuilder(command).redirectErrorStream(true).start().getInputStream(), "UTF-8")) {
      return out.useDelimiter("\\A").hasNext() ? out.next().trim() : "";
    }
  }
}
