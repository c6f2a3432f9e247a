package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.InvalidRequestStateException;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.jdwp.Packet;
import com.talnolio.jdi.util.log.jdwp.RebelJDWPLoggerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the debugger wrapper against a debuggee JVM (-agentlib:jdwp) whose classes are named as the agent names a
 * reloaded class: demo.Foo, its accessor demo.Foo$$A$1 and its version demo.Foo$$M$1. The debuggee waits on stdin,
 * then main calls the version through the accessor. The tests follow one session in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JRVirtualMachineTest {

  private static final String DEBUGGEE = String.join("\n",
      "package demo;",
      "public class Foo {",
      "  static Object __JR_STATIC_FIELDS__;",
      "  public static void main(String[] args) throws Exception {",
      "    new org.zeroturnaround.javarebel.Integration();",
      "    new Sleeper().start();",
      "    int[] values = {1, 2};",
      "    System.out.println(\"ready\");",
      "    System.in.read();",
      "    int r = Foo$$A$1.call(values[0]); // MAIN",
      "    System.out.println(r);",
      "    System.in.read();",
      "    Control control = new Control();",
      "    control.start();",
      "    control.join();",
      "  }",
      "}",
      "class Control extends Thread {",
      "  Control() { super(\"rebel-debugger-thread\"); setDaemon(true); }",
      "  public void run() {",
      "    com.talnolio.javarebel.DebuggerIntegrationFactory.trap();",
      "    try { Thread.sleep(60000); } catch (InterruptedException e) { }",
      "  }",
      "}",
      "class Sleeper extends Thread {",
      "  Sleeper() { super(\"rebel-change-detector\"); setDaemon(true); }",
      "  public void run() { try { Thread.sleep(60000); } catch (InterruptedException e) { } }",
      "}",
      "class Foo$$A$1 {",
      "  static int call(int x) {",
      "    return Foo$$M$1.run__RS__(x);",
      "  }",
      "}",
      "class Foo$$M$1 {",
      "  static int run__RS__(int x) {",
      "    int y = x + 1; // RUN",
      "    return calc(null, y); // CALC",
      "  }",
      "  static int calc(Foo that, int x) {",
      "    return x * 2;",
      "  }",
      "}",
      "");

  private static Object jdkManager;
  private static Field vmmField;
  private static Process debuggee;
  private static VirtualMachine vm;
  private static ClassPrepareRequest prepareRequest;
  private static StepRequest stepRequest;
  private static EventSet hitSet;
  private static MethodEntryRequest entry;
  private static BreakpointEvent hit;

  @BeforeAll
  static void startDebuggee(@TempDir File dir) throws Exception {
    File src = new File(dir, "demo/Foo.java");
    File integration = new File(dir, "org/zeroturnaround/javarebel/Integration.java");
    File factory = new File(dir, "com/talnolio/javarebel/DebuggerIntegrationFactory.java");
    src.getParentFile().mkdirs();
    integration.getParentFile().mkdirs();
    factory.getParentFile().mkdirs();
    Files.writeString(src.toPath(), DEBUGGEE);
    Files.writeString(integration.toPath(), "package org.zeroturnaround.javarebel; public class Integration { }");
    // the agent's side of the debugger integration: records the IDE code it is attached with
    Files.writeString(factory.toPath(), "package com.talnolio.javarebel; public class DebuggerIntegrationFactory {"
        + " public static long ide; public static void trap() { }"
        + " public static Object attach(int major, int minor, long ide) { DebuggerIntegrationFactory.ide = ide; return DebuggerIntegrationFactory.class; } }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir.getPath(), src.getPath(), integration.getPath(), factory.getPath()));

    debuggee = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0", "-cp", dir.getPath(), "demo.Foo")
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(debuggee.getInputStream()));
    String port = null;
    for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
      if (line.startsWith("Listening for transport dt_socket at address: ")) {
        port = line.substring(line.lastIndexOf(':') + 1).trim();
      }
    }

    // as the IDE plug-ins do: the JDK's VirtualMachineManager is replaced by the wrapper
    jdkManager = Bootstrap.virtualMachineManager();
    vmmField = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl").getDeclaredField("vmm");
    vmmField.setAccessible(true);
    vmmField.set(null, JRWrapper.wrapVirtualMachineManager(jdkManager));
    AttachingConnector connector = null;
    for (AttachingConnector c : Bootstrap.virtualMachineManager().attachingConnectors()) {
      if ("dt_socket".equals(c.transport().name())) {
        connector = c;
      }
    }
    Map<String, Connector.Argument> arguments = connector.defaultArguments();
    arguments.get("hostname").setValue("127.0.0.1");
    arguments.get("port").setValue(port);
    vm = connector.attach(arguments);
  }

  @AfterAll
  static void stopDebuggee() throws Exception {
    vmmField.set(null, jdkManager);
    if (vm != null) {
      vm.dispose();
    }
    debuggee.destroyForcibly();
  }

  private static EventSet next(Class<? extends Event> type) throws Exception {
    while (true) {
      EventSet set = vm.eventQueue().remove(20000);
      assertNotNull(set, "no " + type.getSimpleName());
      for (Event e : set) {
        if (type.isInstance(e)) {
          return set;
        }
      }
      set.resume();
    }
  }

  private static void sendLine() throws Exception {
    OutputStream in = debuggee.getOutputStream();
    in.write('\n');
    in.flush();
  }

  private static <T extends Event> T event(EventSet set, Class<T> type) {
    for (Event e : set) {
      if (type.isInstance(e)) {
        return type.cast(e);
      }
    }
    return null;
  }

  private static int line(String marker) {
    String[] lines = DEBUGGEE.split("\n");
    int i = 0;
    while (!lines[i].endsWith("// " + marker)) {
      i++;
    }
    return i + 1;
  }

  private static List<String> names(List<? extends LocalVariable> variables) {
    List<String> names = new ArrayList<String>();
    for (LocalVariable v : variables) {
      names.add(v.name());
    }
    return names;
  }

  @Test
  @Order(1)
  void attachingThroughTheInstalledManagerGivesTheWrappedVm() {
    VirtualMachineManager manager = Bootstrap.virtualMachineManager();
    assertInstanceOf(JRVirtualMachineManager.class, JRWrapperProxy.up(manager));
    assertInstanceOf(JRVirtualMachine.class, vm);
    assertFalse(JRWrapper.unwrap(vm) instanceof JRVirtualMachine);
  }

  @Test
  @Order(2)
  void stepIntoSkipsTheAccessorAndStopsInTheVersionAsTheOriginal() throws Exception {
    EventRequestManager erm = vm.eventRequestManager();
    prepareRequest = erm.createClassPrepareRequest();
    prepareRequest.addClassFilter("demo.Foo");
    prepareRequest.setSuspendPolicy(EventRequest.SUSPEND_ALL);
    prepareRequest.enable();
    ReferenceType foo = vm.classesByName("demo.Foo").get(0);
    erm.createBreakpointRequest(foo.locationsOfLine(line("MAIN")).get(0)).enable();
    sendLine();

    EventSet set = next(BreakpointEvent.class);
    stepRequest = erm.createStepRequest(event(set, BreakpointEvent.class).thread(), StepRequest.STEP_LINE, StepRequest.STEP_INTO);
    stepRequest.enable();
    set.resume();

    // the version is prepared on the way: the request on the class reports it, as the class
    set = next(ClassPrepareEvent.class);
    ClassPrepareEvent prepared = event(set, ClassPrepareEvent.class);
    assertEquals("demo.Foo", prepared.referenceType().name());
    assertEquals(prepareRequest, prepared.request());
    BreakpointRequest inVersion = erm.createBreakpointRequest(prepared.referenceType().locationsOfLine(line("CALC")).get(0));
    inVersion.enable();
    set.resume();

    set = next(StepEvent.class);
    StepEvent step = event(set, StepEvent.class);
    assertEquals(stepRequest, step.request());
    assertEquals(line("RUN"), step.location().lineNumber());
    assertEquals("demo.Foo", step.location().declaringType().name());
    assertEquals("run", step.location().method().name());
    List<String> frames = new ArrayList<String>();
    for (StackFrame f : step.thread().frames()) {
      frames.add(f.location().declaringType().name() + "." + f.location().method().name());
    }
    assertEquals(Arrays.asList("demo.Foo.run", "demo.Foo.main"), frames);
    erm.deleteEventRequest(stepRequest);
    set.resume();

    hitSet = next(BreakpointEvent.class);
    hit = event(hitSet, BreakpointEvent.class);
    assertEquals(inVersion, hit.request());
    assertEquals("demo.Foo", hit.location().declaringType().name());
    assertEquals(line("CALC"), hit.location().lineNumber());
  }

  @Test
  @Order(3)
  void theVmShowsTheProgramAsWritten() throws Exception {
    List<String> classes = new ArrayList<String>();
    for (ReferenceType rt : vm.allClasses()) {
      classes.add(rt.name());
      assertFalse(rt.name().contains("$$M$") || rt.name().contains("$$A$"), rt.name());
    }
    assertTrue(classes.contains("demo.Foo"));
    assertTrue(vm.classesByName("demo.Foo$$M$1").isEmpty());
    for (ThreadReference t : vm.allThreads()) {
      assertFalse(t.name().startsWith("rebel-"), t.name());
    }

    ReferenceType version = hit.location().declaringType();
    Method calc = version.methodsByName("calc").get(0);
    assertEquals("(I)I", calc.signature());
    assertEquals(Arrays.asList("x"), names(calc.arguments()));

    StackFrame run = hit.thread().frame(0);
    assertEquals(Arrays.asList("x", "y"), names(run.visibleVariables()));
    IntegerValue y = (IntegerValue) run.getValue(run.visibleVariableByName("y"));
    assertInstanceOf(JRIntegerValue.class, y);
    assertEquals(2, y.value());

    StackFrame main = hit.thread().frame(1);
    ArrayReference values = (ArrayReference) main.getValue(main.visibleVariableByName("values"));
    assertInstanceOf(JRArrayReference.class, values);
    assertEquals(2, ((IntegerValue) values.getValue(1)).value());
    assertEquals(Arrays.asList(1, 2), Arrays.asList(((IntegerValue) values.getValues().get(0)).value(), ((IntegerValue) values.getValues().get(1)).value()));
  }

  @Test
  @Order(4)
  void methodEntryRequestOnTheClassReportsEntriesIntoTheVersion() throws Exception {
    entry = vm.eventRequestManager().createMethodEntryRequest();
    entry.addClassFilter("demo.Foo");
    entry.setSuspendPolicy(EventRequest.SUSPEND_ALL);
    entry.enable();
    hitSet.resume();

    EventSet set = next(MethodEntryEvent.class);
    MethodEntryEvent e = event(set, MethodEntryEvent.class);
    assertEquals(entry, e.request());
    assertEquals("calc", e.method().name());
    assertEquals("demo.Foo", e.method().declaringType().name());
    vm.eventRequestManager().deleteEventRequest(entry);
    assertTrue(vm.eventRequestManager().methodEntryRequests().isEmpty());
    set.resume();
  }

  @Test
  @Order(5)
  void theWrapperFollowsTheConfigurationOfTheIde(@TempDir File dir) throws Exception {
    final File exceptions = new File(dir, "jdi.exception.log");
    Configuration.setInstance(new Configuration() {
      @Override
      public boolean hideRebelThreads() {
        return false;
      }

      @Override
      public File getFileToLogJDIExceptions() {
        return exceptions;
      }
    });
    try {
      // a deleted request can't be enabled: the exception goes to the IDE and to the log it names
      assertThrows(InvalidRequestStateException.class, () -> entry.setEnabled(true));
      assertTrue(Files.readString(exceptions.toPath()).contains("InvalidRequestStateException"));

      List<String> threads = new ArrayList<String>();
      for (ThreadReference t : vm.allThreads()) {
        threads.add(t.name());
        assertFalse(JRWrapper.unwrap(t) instanceof JRMirror);
      }
      assertTrue(threads.contains("rebel-change-detector"), threads.toString());
    } finally {
      Configuration.setInstance(new Configuration());
    }
  }

  @Test
  @Order(6)
  void debuggerIntegrationAttachesToTheAgentWithTheCodeOfTheIde() throws Exception {
    final List<String> log = new ArrayList<String>();
    Configuration.setInstance(new Configuration() {
      @Override
      public long ideIdentificationAsCode() {
        return IDE_JDEVELOPER | 7;
      }

      @Override
      public void doExternalLog(String text) {
        synchronized (log) {
          log.add(text);
        }
      }
    });
    try {
      sendLine();
      JRVirtualMachine jrvm = (JRVirtualMachine) vm;
      for (int i = 0; i < 400 && !jrvm.isDebuggerIntegrationSet(); i++) {
        Thread.sleep(50);
      }
      assertTrue(jrvm.isDebuggerIntegrationSet());
      ReferenceType factory = vm.classesByName("com.talnolio.javarebel.DebuggerIntegrationFactory").get(0);
      assertEquals(Configuration.IDE_JDEVELOPER | 7, ((LongValue) factory.getValue(factory.fieldByName("ide"))).value());
      synchronized (log) {
        assertTrue(log.toString().contains("ATTACHED"), log.toString());
      }
    } finally {
      Configuration.setInstance(new Configuration());
    }
  }

  @Test
  @Order(7)
  void aStepRequestTheIdeDisablesIsDisabled() {
    StepRequest step = vm.eventRequestManager().createStepRequest(hit.thread(), StepRequest.STEP_LINE, StepRequest.STEP_OVER);
    step.setEnabled(true);
    step.setEnabled(false);
    assertFalse(step.isEnabled());
    vm.eventRequestManager().deleteEventRequest(step);
  }

  @Test
  @Order(8)
  void theJdwpLogEndsWhenLoggingIsFinished(@TempDir File dir) throws Exception {
    // finished while it waits for the next packet: what was queued is in the file, the thread ends and closes it
    File file = new File(dir, "jdwp.log");
    RebelJDWPLoggerThread logger = RebelJDWPLoggerThread.create(file);
    logger.getQueue().offer(new Packet(new byte[] {1, 2, 3}));
    for (int i = 0; i < 400 && (logger.getState() != Thread.State.WAITING || !logger.getQueue().isEmpty()); i++) {
      Thread.sleep(10);
    }
    logger.finishLogging();
    logger.join(5000);
    assertFalse(logger.isAlive());
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    for (File fd : new File("/proc/self/fd").listFiles()) {
      assertFalse(file.getCanonicalPath().equals(fd.getCanonicalPath()), "the log stays open");
    }
    // finished before its thread runs
    logger = new RebelJDWPLoggerThread(new File(dir, "jdwp2.log"));
    logger.finishLogging();
    logger.start();
    logger.join(5000);
    assertFalse(logger.isAlive());
  }
}
