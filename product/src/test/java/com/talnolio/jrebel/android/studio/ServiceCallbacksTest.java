package com.talnolio.jrebel.android.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.android.studio.project.JRebelProjectComponent;
import com.talnolio.jrebel.android.studio.reload.ApplyChangesAction;
import com.talnolio.jrebel.android.studio.services.RunningServicesManager;
import com.android.tools.idea.run.AndroidRunConfiguration;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.intellij.execution.ExecutionHelper;
import com.intellij.execution.process.ProcessHandler;
import com.talnolio.jrebel.android.AgentConnection;
import com.talnolio.jrebel.android.AndroidSdk;
import com.talnolio.jrebel.android.DebuggerAttachNotifier;
import com.talnolio.jrebel.android.DeviceSession;
import com.talnolio.jrebel.android.DeviceSpec;
import com.talnolio.jrebel.android.DeviceTarget;
import com.talnolio.jrebel.android.runtime.json.InitResult;
import com.zt.jrebel.android.ide.spi.IdeEndpoint;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * The service's callbacks on the project's HTTP server (IdeEndpoint) and Apply Changes, through the Android Studio
 * stand-in: the service of a run reports its port and progress; Apply Changes then sends that service the trigger; the
 * service asks the IDE to attach its debugger to the app on the device.
 */
class ServiceCallbacksTest {
  @TempDir
  static Path dir;
  static Application before;
  static Object vmm;
  static Project ide;
  static Module app;
  static IdeEndpoint callbacks;
  static RunningServicesManager services;
  static final List<String> notifications = new CopyOnWriteArrayList<>();
  static org.apache.log4j.Appender balloons;

  @BeforeAll
  static void openProject() throws Exception {
    System.setProperty("jrebelAndroidHomeDir", dir.resolve("home").toString());
    balloons = StudioHost.recordNotifications(notifications);
    before = ApplicationManager.getApplication();
    vmm = StudioHost.virtualMachineManager(null);
    ApplicationManager.setApplication(StudioHost.application());
    ide = StudioHost.openProject(StudioHost.androidProject(dir.resolve("project")));
    app = ModuleManager.getInstance(ide).getModules()[0];
    services = JRebelProjectComponent.getServiceManagerComponent(ide).getServicesManager();
    int port = ide.getComponent(HttpServerComponent.class).getServer().getListeningPort();
    callbacks = new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + port).setConverter(new GsonConverter(GsonProvider2.GSON))
        .build().create(IdeEndpoint.class);
  }

  @AfterAll
  static void close() throws Exception {
    org.apache.log4j.Logger.getLogger("#com.intellij.notification.Notifications").removeAppender(balloons);
    ide.dispose();
    ApplicationManager.setApplication(before);
    StudioHost.virtualMachineManager(vmm);
    System.clearProperty("jrebelAndroidHomeDir");
  }

  static DefaultModeServiceInfo run(String id) {
    DefaultModeServiceInfo service = new DefaultModeServiceInfo(new InvokedService(id, app, "com.example.app", new ServiceProgressStatus(ide, null), false),
        new FirstCrashAid(PropertiesComponent.getInstance(ide), DialogIds.firstCrashAid()));
    services.addService(service);
    return service;
  }

  @Test
  void theServiceOfARunReportsItsPortAndApplyChangesSendsItTheTrigger() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    service.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    service.start();
    try {
      notifications.clear();
      DefaultModeServiceInfo run = run("run-1");
      callbacks.notifyServiceInfo("run-1", 4242, service.getAddress().getPort());
      callbacks.notifyServiceProgress("run-1", ServiceProgress.READY);
      // a callback for a run the IDE does not know is refused
      callbacks.notifyServiceProgress("run-2", ServiceProgress.READY);
      SwingUtilities.invokeAndWait(() -> { });
      assertTrue(run.isReady());
      assertEquals(4242, run.getRuntimeServiceInfo().getPid());
      assertFalse(services.getService("run-2").isPresent());
      assertTrue(notifications.toString().contains("Something went terribly wrong!"), notifications.toString());

      RunManager.getInstance(ide).setSelectedConfiguration(new RunnerAndConfigurationSettings(new AndroidRunConfiguration(ide, app)));
      new ApplyChangesAction().actionPerformed(new AnActionEvent(
          id -> DataKeys.PROJECT.getName().equals(id) ? ide : null, new Presentation()));
      assertEquals(1, requests.size(), requests.toString());
      assertTrue(requests.get(0).startsWith("PUT /triggerReload?restart=false "), requests.get(0));
      assertTrue(requests.get(0).contains("\"reloadedFrom\":\"" + ReloadSource.RELOAD_BUTTON.getLabel() + "\""), requests.get(0));

      // with no running service, Apply Changes says so in a balloon
      services.getServicesForProject(ide).forEach(s -> services.removeService(s.getInvokedService().getServiceId()));
      new ApplyChangesAction().actionPerformed(new AnActionEvent(
          id -> DataKeys.PROJECT.getName().equals(id) ? ide : null, new Presentation()));
      assertEquals(1, requests.size(), requests.toString());
      assertTrue(notifications.toString().contains("No running service to apply the changes to"), notifications.toString());
    } finally {
      service.stop(0);
    }
  }

  @Test
  void aServiceThatStopsWhenAskedIsNotForceQuit() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    service.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    service.start();
    try {
      DefaultModeServiceInfo run = run("run-4");
      ProcessHandler process = new ProcessHandler(null);
      run.setProcessHandler(process);
      callbacks.notifyServiceInfo("run-4", 4343, service.getAddress().getPort());
      callbacks.notifyServiceProgress("run-4", ServiceProgress.READY);
      run.stop2("Stopped by IDE terminating the process");
      assertEquals(List.of("PUT /stop"), requests);
      assertFalse(process.isProcessTerminated());
    } finally {
      services.removeService("run-4");
      service.stop(0);
    }
  }

  @Test
  void aGradleFailureTheServiceReportsShowsInABalloon() throws Exception {
    run("run-3");
    callbacks.notifyGradleFailure("run-3", "MainActivity.java:7: error: ';' expected");
    String balloon = "Gradle build failed - MainActivity.java:7: error: ';' expected";
    for (int i = 0; i < 100 && !notifications.toString().contains(balloon); i++) Thread.sleep(100);
    assertTrue(notifications.toString().contains(balloon), notifications.toString());
    services.removeService("run-3");
  }

  @Test
  void attachingTheDebuggerWithoutADeviceTellsTheUserWhy() throws Exception {
    callbacks.attachDebugger(4242, "emulator-5554");
    for (int i = 0; i < 100 && !notifications.toString().contains(DialogOptionKeys.AttachMessages.noDevicesMessage); i++) Thread.sleep(100);
    assertTrue(notifications.toString().contains(DialogOptionKeys.AttachMessages.noDevicesMessage), notifications.toString());
  }

  @Test
  void theDebuggerAttachesToTheAppOfTheDevice() throws Exception {
    int port;
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // the app on the device: a JVM waiting for a debugger on its JDWP port, which ddmlib knows for the app's process
    Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + port, "-version").redirectErrorStream(true).start();
    app.getInputStream().read();
    Object monitor = create("com.android.ddmlib.DeviceMonitor", AndroidDebugBridge.class, null);
    Object device = create("com.android.ddmlib.Device", monitor.getClass(), monitor, String.class, "emulator-5554", IDevice.DeviceState.class, IDevice.DeviceState.ONLINE);
    Object client = create("com.android.ddmlib.Client", device.getClass(), device, java.nio.channels.SocketChannel.class, null, int.class, 4242);
    set(client, "mDebuggerListenPort", port);
    ((List<Object>) get(device, "mClients")).add(client);
    ((List<Object>) get(monitor, "mDevices")).add(device);
    AndroidDebugBridge bridge = (AndroidDebugBridge) create("com.android.ddmlib.AndroidDebugBridge");
    set(bridge, "mDeviceMonitor", monitor);
    java.lang.reflect.Field instance = AndroidDebugBridge.class.getDeclaredField("sThis");
    instance.setAccessible(true);
    instance.set(null, bridge);
    try {
      // as the service asks it, with the device's serial from adb
      Path sdk = Files.createDirectories(dir.resolve("sdk/platform-tools"));
      Files.copy(Path.of("../stubs/android-sdk/platform-tools/adb"), sdk.resolve("adb")).toFile().setExecutable(true);
      DebuggerAttachNotifier service = new DebuggerAttachNotifier(callbacks, new AgentConnection("com.example.app", null,
          new DeviceSession(new DeviceSpec(new AndroidSdk(sdk.getParent()), DeviceTarget.DEFAULT)), null));
      InitResult init = new InitResult();
      init.pid = 4242;
      service.start(init);
      service.onStop();
      String title = "Android Debugger (" + port + ")";
      for (int i = 0; i < 100 && ExecutionHelper.findRunningConsoleByTitle(ide, title::equals).isEmpty(); i++) Thread.sleep(100);
      assertEquals(1, ExecutionHelper.findRunningConsoleByTitle(ide, title::equals).size());
    } finally {
      instance.set(null, null);
      app.destroyForcibly();
    }
  }

  private static Object create(String className, Object... typesAndValues) throws Exception {
    Class<?>[] types = new Class<?>[typesAndValues.length / 2];
    Object[] values = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      types[i] = (Class<?>) typesAndValues[2 * i];
      values[i] = typesAndValues[2 * i + 1];
    }
    java.lang.reflect.Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(types);
    constructor.setAccessible(true);
    return constructor.newInstance(values);
  }

  private static Object get(Object target, String name) throws Exception {
    java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  private static void set(Object target, String name, Object value) throws Exception {
    java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
