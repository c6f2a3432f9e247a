/*
 * Holds the debugger layer's feature switches and IDE identity as a process-wide singleton with
 * fixed defaults, most of them true. getInstance lazily creates a base instance. setInstance swaps
 * in another instance and writes every setting through that instance's doExternalLog, which is
 * empty in the base class. Several handle* switches derive from canCallRebelRuntime, so overriding
 * that one method turns them on or off together. IDE identity is packed as a type byte in the top
 * bits of a long code.
 */
package com.talnolio.jdi.util;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.proxy.DefaultFactoryBuilder;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.NopLoggerFactory;

import java.io.File;

public class Configuration {

  /**
   * Guarded by the class lock through the two synchronized static methods.
   */
  private static Configuration instance;

  public static final int IDETYPE_UNKNOWN = 0;    // Unknown IDE
  public static final int IDETYPE_NETBEANS = 1;   // NetBeans IDE
  public static final int IDETYPE_ECLIPSE = 2;    // Eclipse
  public static final int IDETYPE_JDEVELOPER = 3; // JDeveloper
  public static final int IDETYPE_IDEA = 4;       // IDEA Community/Ultimate
  public static final int IDETYPE_VSCODE = 5;     // VS Code IDE
  public static final int IDETYPE_TEST = 255;     // TEST

  /**
   * Each type id is shifted into the highest byte of a long; for example IDETYPE_VSCODE 5 becomes
   * 0x0500000000000000, leaving the lower 56 bits zero.
   */
  public static final long IDE_UNKNOWN = ((long) IDETYPE_UNKNOWN) << 56;    // Unknown IDE
  public static final long IDE_NETBEANS = ((long) IDETYPE_NETBEANS) << 56;   // NetBeans IDE
  public static final long IDE_ECLIPSE = ((long) IDETYPE_ECLIPSE) << 56;     // Eclipse
  public static final long IDE_JDEVELOPER = ((long) IDETYPE_JDEVELOPER) << 56; // JDeveloper
  public static final long IDE_IDEA = ((long) IDETYPE_IDEA) << 56;           // IDEA Community/Ultimate
  public static final long IDE_VSCODE = ((long) IDETYPE_VSCODE) << 56;       // VS Code IDE
  public static final long IDE_TEST = ((long) IDETYPE_TEST) << 56;           // TEST
  /**
   * Read once when the class initializes, from the property rebel.di.log.suspendcount with default
   * true; disableLogSuspendCounts returns its inverse.
   */
  public static final boolean LOG_SUSPEND_COUNTS = RebelConf.getBooleanOrDefault("rebel.di.log.suspendcount", true);

  private final boolean stepIntoJRebelCode = false;

  synchronized public static Configuration getInstance() {
    if (instance == null) {
      // Lazy creation under the class lock, so concurrent first callers share one instance.
      instance = new Configuration();
    }
    return instance;
  }

  synchronized public static void setInstance(Configuration configuration) {
    // The instance is assigned before logging, so every line below is written by and describes the
    // new configuration.
    instance = configuration;

    instance.doExternalLog("---Changed configuration");
    instance.doExternalLog("File to log JDI Exceptions : " + instance.getFileToLogJDIExceptions());
    instance.doExternalLog("Hide Rebel Stack Frames : " + instance.hideRebelStackFrames());
    instance.doExternalLog("Hide Rebel Threads : " + instance.hideRebelThreads());
    instance.doExternalLog("Hide Rebel Classes : " + instance.hideRebelClasses());
    instance.doExternalLog("Don't expose versioned types : " + instance.dontExposeVersionedTypes());
    instance.doExternalLog("Can call Rebel runtime : " + instance.canCallRebelRuntime());
    instance.doExternalLog("Prevent stepping to Rebel code: " + instance.preventSteppingToRebelCode());
    instance.doExternalLog("Pump events: " + instance.pumpEvents());
    instance.doExternalLog("IDE identificator: " + instance.ideIdentification());
    // Hex output shows the packed layout, for example 400000000000000 for IDE_IDEA, as toHexString
    // drops the leading zero.
    instance.doExternalLog("IDE identificator as code: 0x" + Long.toHexString(instance.ideIdentificationAsCode()));
    instance.doExternalLog("IDE type as code: 0x" + Integer.toHexString(instance.getIDEType()));
    instance.doExternalLog("Wrapper proxy builder: " + instance.getWrapperProxyBuilder());
    instance.doExternalLog("Logger factory : " + instance.getLoggerFactory());
    instance.doExternalLog("Handle fields : " + instance.handleFields());
    instance.doExternalLog("Handle methods : " + instance.handleMethods());
    instance.doExternalLog("Handle stepping : " + instance.handleStepping());
    instance.doExternalLog("Handle breakpoints : " + instance.handleBreakpoints());
    instance.doExternalLog("Handle reloading: " + instance.handleReloading());
    instance.doExternalLog("Handle arrays: " + instance.handleArrays());
    instance.doExternalLog("------------------------");
  }

  public File getFileToLogJDIExceptions() {
    return null;
  }

  public boolean hideRebelStackFrames() {
    return true;
  }

  public boolean hideRebelThreads() {
    return true;
  }

  public boolean hideRebelClasses() {
    return true;
  }

  public boolean dontExposeVersionedTypes() {
    return true;
  }

  public boolean handleFields() {
    // Follows canCallRebelRuntime, as do handleMethods, handleArrays and handleReloading.
    return canCallRebelRuntime();
  }

  public boolean handleMethods() {
    return canCallRebelRuntime();
  }

  public boolean handleArrays() {
    return canCallRebelRuntime();
  }

  public boolean canCallRebelRuntime() {
    return true;
  }

  public boolean handleStepping() {
    return true;
  }

  public boolean handleBreakpoints() {
    return true;
  }

  public boolean fakeMethodEntryEvents() {
    return false;
  }

  public boolean preventSteppingToRebelCode() {
    return true;
  }

  public File getUserHomeDir() {
    return new File(System.getProperty("user.home"));
  }

  @Deprecated
  public boolean printIncomingEventsToConsole() {
    return false;
  }

  public boolean handleReloading() {
    return canCallRebelRuntime();
  }

  /**
   * Returns <code>true</code> if internal pumpEvents active.
   *
   * @return <code>true</code> if internal pumpEvents active
   */
  public final boolean pumpEvents() {
    // Declared final, so no subclass can turn internal event pumping off.
    return true;
  }

  public void removeCacedData() {
    // nop
  }

  public String ideIdentification() {
    return "Unknown";
  }

  public long ideIdentificationAsCode() {
    // The base instance reports IDE_UNKNOWN, so getIDEType yields 0.
    return IDE_UNKNOWN;
  }

  public FactoryBuilder getWrapperProxyBuilder() {
    return new DefaultFactoryBuilder();
  }

  public LoggerFactory getLoggerFactory() {
    return new NopLoggerFactory();
  }

  /**
   * Empty in the base class, so setInstance's report goes nowhere unless a subclass overrides
   * this.
   */
  public void doExternalLog(String text) {

  }

  public VMConnectionController getVMConnectionController() {
    return null;
  }

  /**
   * Returns type IDE.
   *
   * @return type IDE
   */
  public int getIDEType() {
    // The unsigned shift recovers the top byte: IDE_TEST is 255 << 56, a negative long, and >>> 56
    // returns 255 where >> would give -1.
    return (int) (ideIdentificationAsCode() >>> 56);
  }

  public boolean disableLogSuspendCounts() {
    return !LOG_SUSPEND_COUNTS;
  }
}
