package com.talnolio.jrebel.android.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.tools.idea.run.AndroidRunConfiguration;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.talnolio.jrebel.android.studio.project.JRebelProjectComponent;
import com.talnolio.jrebel.android.studio.services.RunningServicesManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Run with JRebel for Android through the Android Studio stand-in: the runner takes the device Android Studio picked (the
 * one of the project SDK's adb), builds the run's service settings and starts the Android service (jr-android.jar) as
 * its own JVM, which reads them and stops at its licence check (no licence exists here); the run's service is
 * registered for its callbacks and removed when it ends.
 */
class RunWithJRebelForAndroidTest {
  @TempDir
  static Path dir;

  @Test
  void theRunStartsTheServiceWithItsSettings() throws Exception {
    Path project = StudioHost.androidProject(dir.resolve("project"));
    Path jrebelDir = Files.createDirectories(dir.resolve("jrebel"));
    serviceJar(jrebelDir.resolve("jr-android.jar"));
    Files.writeString(project.resolve("jrebel.properties"), "jrebel.dir=" + jrebelDir);
    Path home = dir.resolve("home");
    // the project's Gradle: jrebelPrepareDebug of the JRebel for Android Gradle plug-in writes the module's layout
    Files.writeString(project.resolve("layout.json"), "{\"layoutVersion\": 10, \"type\": \"gradle\", \"projectRoot\": \"" + project
        + "\", \"moduleRoot\": \"" + project + "/app\", \"rebelDataDir\": \"" + home + "/data/app\", \"sdkDir\": \"" + dir
        + "/sdk\", \"applicationId\": \"com.example.app\", \"applicationVariant\": \"debug\", \"apks\": [], \"resourcePackages\": []}");
    Path gradlew = project.resolve("gradlew");
    Files.writeString(gradlew, "#!/bin/sh\nfor a; do [ \"$a\" = :app:jrebelPrepareDebug ] && cp layout.json " + home + "/data/debug-layout.json; done; exit 0\n");
    gradlew.toFile().setExecutable(true);
    System.setProperty("jrebelAndroidHomeDir", home.toString());
    Application before = ApplicationManager.getApplication();
    Object vmm = StudioHost.virtualMachineManager(null);
    // the project's SDK, whose adb (the stand-in, with one device) Android Studio's debug bridge runs
    Path adb = Files.createDirectories(dir.resolve("sdk/platform-tools")).resolve("adb");
    Files.copy(Path.of("../stubs/android-sdk/platform-tools/adb"), adb).toFile().setExecutable(true);
    Files.writeString(project.resolve("local.properties"), "sdk.dir=" + dir.resolve("sdk"));
    ApplicationManager.setApplication(StudioHost.application());
    Project ide = StudioHost.openProject(project);
    List<String> notifications = new CopyOnWriteArrayList<>();
    org.apache.log4j.Appender balloons = StudioHost.recordNotifications(notifications);
    try {
      Module app = ModuleManager.getInstance(ide).getModules()[0];
      // the user's licence server settings: the plug-in hands the service that licence, which the service does not accept
      LicenseComponent.getActivationConfigurationStorage().saveConfiguration(LicenseServerConf.create("http://127.0.0.1:1/", "dev@example.com", true));

      AndroidRunConfiguration configuration = new AndroidRunConfiguration(ide, app);
      JRebelAndroidRunner runner = new JRebelAndroidRunner();
      ExecutionEnvironment environment = new ExecutionEnvironment(new JRebelAndroidExecutor(), runner, new RunnerAndConfigurationSettings(configuration), ide);
      // the Run click behind the plug-in's licence check: the configuration's state, with the device picked
      runner.doExecute(configuration.getState(environment.getExecutor(), environment), environment);

      // the run's service is registered for its callbacks while it runs, and removed when it has ended
      RunningServicesManager services = JRebelProjectComponent.getServiceManagerComponent(ide).getServicesManager();
      List<ServiceInfo> started = services.getServicesForProject(ide);
      for (int i = 0; i < 1000 && started.isEmpty(); i++, Thread.sleep(10)) started = services.getServicesForProject(ide);
      String serviceId = started.get(0).getInvokedService().getServiceId();
      for (int i = 0; i < 600 && !services.wasRemoved(serviceId); i++) Thread.sleep(100);
      assertTrue(services.wasRemoved(serviceId));
      // the service read the run's settings (its logs directory of the app's id, the project and module to build, to tell
      // the IDE of its crashes) and stopped at its licence check, which the user is shown; feedback sends its logs
      Path log = home.resolve("logs/com.example.app/jr-android-service.log");
      assertTrue(Files.readString(log).contains("JRebel for Android terminated: Missing license file"), Files.readString(log));
      assertTrue(Files.readString(log).contains("ideNotifyCrashes: true"));
      assertTrue(notifications.toString().contains("JRebel for Android stopped - JRebel for Android terminated: Missing license file"), notifications.toString());
      assertTrue(FeedbackLogs.collectFeedbackLogs(FeedbackLogs.getLastRanModuleId()).contains(log.toFile()));

      // a service that dies with an exception (its Gradle wrote no layout) shows its message, not the stack trace's last line
      Files.delete(home.resolve("data/debug-layout.json"));
      Files.delete(project.resolve("layout.json"));
      runner.doExecute(configuration.getState(environment.getExecutor(), environment), environment);
      for (int i = 0; i < 600 && !notifications.toString().contains("stopped - Could not"); i++) Thread.sleep(100);
      assertTrue(notifications.toString().contains("JRebel for Android stopped - Could not detect Android project at " + project), notifications.toString());
    } finally {
      org.apache.log4j.Logger.getLogger("#com.intellij.notification.Notifications").removeAppender(balloons);
      ide.dispose();
      set(null, "sThis", null);
      ApplicationManager.setApplication(before);
      StudioHost.virtualMachineManager(vmm);
      System.clearProperty("jrebelAndroidHomeDir");
    }
  }

  private static void set(AndroidDebugBridge bridge, String name, Object value) throws Exception {
    Field field = AndroidDebugBridge.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(bridge, value);
  }

  /** jr-android.jar as the build makes it: the product's classes (less the IDE client's logback set-up), its libraries on the manifest's class path. */
  static void serviceJar(Path jar) throws Exception {
    Path classes = Path.of(com.zt.jrebel.android.service.boot.ServiceBoot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    StringBuilder classPath = new StringBuilder();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      // the stand-ins' classes (their jar's manifest is the agent's, which adds the product's classes again)
      Path path = entry.contains("stubs-") ? Path.of(entry).getParent().resolve("classes") : Path.of(entry);
      if (!path.equals(classes)) classPath.append(path.toUri()).append(' ');
    }
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest); Stream<Path> files = Files.walk(classes)) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
        if (!name.equals("META-INF/MANIFEST.MF") && !name.endsWith("ch.qos.logback.classic.spi.Configurator")) {
          out.putNextEntry(new JarEntry(name));
          Files.copy(file, out);
        }
      }
    }
  }
}
