package com.talnolio.jrebel.idea.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.diagnostic.LogMessage;
import com.intellij.diagnostic.MessagePool;
import com.intellij.diagnostic.PluginException;
import com.jetbrains.jdi.ArrayReferenceImpl;
import com.jetbrains.jdi.ClassTypeImpl;
import com.jetbrains.jdi.EventRequestManagerImpl;
import com.jetbrains.jdi.InterfaceTypeImpl;
import com.jetbrains.jdi.MethodImpl;
import com.jetbrains.jdi.ObjectReferenceImpl;
import com.jetbrains.jdi.VirtualMachineManagerImpl;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMMismatchException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.talnolio.jdi.JRClassType;
import com.talnolio.jdi.JRIntegerValue;
import com.talnolio.jdi.JRLocation;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.JRWrapperProxy;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.proxy.IntellijProxyFactory;
import com.talnolio.jdi.util.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IntelliJ plug-in's debugger start-up registers the specializers; IntelliJ's debugger then attaches over
 * JetBrains' JDI (its stand-in) to a debuggee JVM (-agentlib:jdwp, as in JRVirtualMachineTest) and calls the async
 * members of the JetBrains classes on the wrapped mirrors, also on those of a breakpoint event taken through it. The
 * debuggee's Main implements the agent's marker interface, and Main.calc has lines numbered as the agent numbers its generated code (50001-50003).
 */
class JbJdiIntegrationTest {

  private static final String DEBUGGEE = "package demo;\n"
      + "interface Marker { }\n"
      + "interface Base { }\n"
      + "interface Shape extends Base, Marker { }\n"
      + "public class Main implements Shape, Marker {\n"
      + "  static final Main INSTANCE = new Main();\n"
      + "  int[] values = {1, 2, 3};\n"
      + "  public static void main(String[] args) throws Exception {\n"
      + "    System.out.println(\"ready\" + calc());\n"
      + "    System.in.read(); INSTANCE.sum(); System.in.read();\n"
      + "  }\n"
      + "  static int calc() {\n"
      + "    int x = 1;" + "\n".repeat(50001 - 13) + "x++;\n"
      + "    return x;\n"
      + "  }\n"
      + "  int sum() { return values.length; }\n"
      + "}\n";

  private static Process debuggee;
  private static VirtualMachine vm;
  private static JRVirtualMachine jrvm;
  private static ClassType main;

  @BeforeAll
  static void attach(@TempDir File dir) throws Exception {
    File src = new File(dir, "demo/Main.java");
    src.getParentFile().mkdirs();
    Files.writeString(src.toPath(), DEBUGGEE);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir.getPath(), src.getPath()));
    debuggee = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0", "-cp", dir.getPath(), "demo.Main")
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(debuggee.getInputStream()));
    String port = null;
    for (String line = out.readLine(); !line.startsWith("ready"); line = out.readLine()) {
      if (line.startsWith("Listening for transport dt_socket at address: ")) {
        port = line.substring(line.lastIndexOf(':') + 1).trim();
      }
    }

    // as the plug-in's debugger start-up does
    JbJdiIntegration.registerSpecializers();
    final FactoryBuilder proxyBuilder = new IntellijProxyFactory();
    Configuration.setInstance(new Configuration() {
      @Override
      public FactoryBuilder getWrapperProxyBuilder() {
        return proxyBuilder;
      }
    });
    for (AttachingConnector c : VirtualMachineManagerImpl.virtualMachineManager().attachingConnectors()) {
      if ("dt_socket".equals(c.transport().name())) {
        Map<String, Connector.Argument> arguments = c.defaultArguments();
        arguments.get("hostname").setValue("127.0.0.1");
        arguments.get("port").setValue(port);
        vm = JRWrapper.wrap(c.attach(arguments));
      }
    }
    jrvm = JRWrapperProxy.up((JRVirtualMachine) vm);
    main = (ClassType) vm.classesByName("demo.Main").get(0);
    jrvm.setGriffinMarker(JRWrapper.unwrap(vm.classesByName("demo.Marker").get(0)));
  }

  @AfterAll
  static void detach() {
    Configuration.setInstance(new Configuration());
    if (vm != null) {
      vm.dispose();
    }
    debuggee.destroyForcibly();
  }

  private static <T> List<String> map(List<? extends T> list, Function<T, String> f) {
    List<String> result = new ArrayList<String>();
    for (T t : list) {
      result.add(f.apply(t));
    }
    return result;
  }

  @Test
  void wrappedMirrorsAnswerTheAsyncCallsOfJetBrainsJdi() throws Exception {
    assertInstanceOf(JRClassType.class, JRWrapperProxy.up(main));
    List<InterfaceType> interfaces = ((ClassTypeImpl) main).interfacesAsync().get();
    assertEquals(Arrays.asList("demo.Shape"), map(interfaces, InterfaceType::name));
    assertTrue(JRWrapper.isWrapped(interfaces.get(0)));
    assertEquals(Arrays.asList("demo.Base"), map(((InterfaceTypeImpl) interfaces.get(0)).superinterfacesAsync().get(), InterfaceType::name));

    MethodImpl calc = (MethodImpl) main.methodsByName("calc").get(0);
    List<Location> lines = calc.allLineLocationsAsync().get();
    assertEquals(Arrays.asList("13"), map(lines, l -> String.valueOf(l.lineNumber())));
    assertInstanceOf(JRLocation.class, lines.get(0));
    assertEquals(Arrays.asList("13", "50001", "50002"), map(calc.allLineLocationsAsync("Java", null).get(), l -> String.valueOf(l.lineNumber())));
  }

  @Test
  void aBreakpointEventComesThroughJetBrainsJdiAndItsMirrorsAnswerAsyncCalls() throws Exception {
    EventRequestManager erm = vm.eventRequestManager();
    erm.createBreakpointRequest(main.methodsByName("sum").get(0).location()).enable();
    debuggee.getOutputStream().write('\n');
    debuggee.getOutputStream().flush();
    EventSet events = vm.eventQueue().remove(15000);
    BreakpointEvent hit = (BreakpointEvent) events.iterator().next();
    ObjectReference instance = hit.thread().frame(0).thisObject();
    ReferenceType type = ((ObjectReferenceImpl) instance).referenceTypeAsync().get();
    assertInstanceOf(JRClassType.class, JRWrapperProxy.up(type));
    assertEquals("demo.Main", type.name());
    Map<com.sun.jdi.Field, Value> fields = ((ObjectReferenceImpl) instance).getValuesAsync(main.fields()).get();
    ArrayReference values = (ArrayReference) fields.get(main.fieldByName("values"));
    assertEquals(3, ((ArrayReferenceImpl) values).lengthAsync().get());
    List<Value> tail = ((ArrayReferenceImpl) values).getValuesAsync(1, 2).get();
    assertInstanceOf(JRIntegerValue.class, tail.get(0));
    assertEquals(Arrays.asList("2", "3"), map(tail, v -> String.valueOf(((IntegerValue) v).value())));
    ((EventRequestManagerImpl) erm).deleteEventRequestAsync(hit.request()).get();
    assertTrue(erm.breakpointRequests().isEmpty());
    events.resume();
  }

  @Test
  void requestsAreDeletedAndFilteredThroughTheWrapper() throws Exception {
    EventRequestManager erm = vm.eventRequestManager();
    ThreadReference thread = null;
    for (ThreadReference t : vm.allThreads()) {
      if (t.name().equals("main")) {
        thread = t;
      }
    }
    MethodEntryRequest entry = erm.createMethodEntryRequest();
    entry.addClassFilter("demo.Main");
    ((EventRequestManagerImpl.ThreadVisibleEventRequestImpl) entry).addThreadFilterAsync(thread).get();
    ((EventRequestManagerImpl.ThreadVisibleEventRequestImpl) entry).removeThreadFilterAsync(thread).get();
    entry.enable();
    // an enabled request takes no filter: the future fails with the JDI's exception
    final ThreadReference main = thread;
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> ((EventRequestManagerImpl.ThreadVisibleEventRequestImpl) entry).addThreadFilterAsync(main).get());
    assertInstanceOf(com.sun.jdi.request.InvalidRequestStateException.class, e.getCause());

    erm.createBreakpointRequest(lineOf("calc", 13));
    ((EventRequestManagerImpl) erm).deleteEventRequestsAsync(erm.breakpointRequests()).get();
    ((EventRequestManagerImpl) erm).deleteEventRequestAsync(entry).get();
    assertTrue(erm.breakpointRequests().isEmpty());
    assertTrue(erm.methodEntryRequests().isEmpty());

    // the wrapper's own request for the reloaded versions of the class goes with the IDE's
    EventRequestManager jbErm = ((VirtualMachine) JRWrapper.unwrap(vm)).eventRequestManager();
    int before = jbErm.classPrepareRequests().size();
    ClassPrepareRequest prepare = erm.createClassPrepareRequest();
    prepare.addClassFilter("demo.Main");
    assertEquals(before + 2, jbErm.classPrepareRequests().size());
    ((EventRequestManagerImpl) erm).deleteEventRequestAsync(prepare).get();
    assertEquals(before, jbErm.classPrepareRequests().size());
  }

  private static Location lineOf(String method, int line) throws Exception {
    for (Location l : main.methodsByName(method).get(0).allLineLocations()) {
      if (l.lineNumber() == line) {
        return l;
      }
    }
    return null;
  }

  @Test
  void aVmMismatchIsReportedAsFatalErrorOfThePlugin() {
    ThreadReference thread = vm.allThreads().get(0);
    EventRequestManagerImpl.ThreadVisibleEventRequestImpl prepare =
        (EventRequestManagerImpl.ThreadVisibleEventRequestImpl) vm.eventRequestManager().createClassPrepareRequest();
    // JetBrains' own member, called with a wrapped thread that the JDI's implementation does not know
    assertThrows(VMMismatchException.class, () -> prepare.addThreadFilter(thread));
    List<LogMessage> errors = MessagePool.getInstance().getFatalErrors();
    PluginException reported = (PluginException) errors.get(errors.size() - 1).getThrowable();
    assertEquals("JRebelPlugin", reported.getPluginId().getIdString());
    assertTrue(reported.getMessage().startsWith("VMMismatchException"));
  }
}
