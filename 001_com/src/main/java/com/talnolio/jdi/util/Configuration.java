package com.talnolio.jdi.util;

import com.talnolio.jdi.proxy.DefaultFactoryBuilder;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.NopLoggerFactory;

import java.io.File;

/**
 * Default settings. Each getter returns a fixed value, so another configuration is made by
 * subclassing and overriding, then installing the result with setInstance.
 */
public class Configuration {

  /**
   * Created on first use in getInstance. Both accessors synchronize on the class, so one instance
   * is seen by all threads.
   */
  private static Configuration instance;

  /**
   * IDE type codes are stored in the top 8 bits of the 64-bit identification code, so they must
   * stay within 0x00..0xFF.
   */
  public static final int IDETYPE_UNKNOWN = 0x00;
  public static final int IDETYPE_NETBEANS = 0x01;
  public static final int IDETYPE_ECLIPSE = 0x02;
  public static final int IDETYPE_JDEVELOPER = 0x03;
  public static final int IDETYPE_IDEA = 0x04;
  public static final int IDETYPE_TEST = 0xFF;

  /**
   * The cast to long must come before the shift. An int shifted by 56 uses only 56 & 31 = 24 as
   * its distance. For example, IDETYPE_ECLIPSE 0x02 becomes 0x0200000000000000.
   */
  public static final long IDE_UNKNOWN = ((long)IDETYPE_UNKNOWN) << 56;
  public static final long IDE_NETBEANS = ((long)IDETYPE_NETBEANS) << 56;
  public static final long IDE_ECLIPSE = ((long)IDETYPE_ECLIPSE) << 56;
  public static final long IDE_JDEVELOPER = ((long)IDETYPE_JDEVELOPER) << 56;
  public static final long IDE_IDEA = ((long)IDETYPE_IDEA) << 56;
  public static final long IDE_TEST = ((long)IDETYPE_TEST) << 56;

  private final boolean stepIntoJRebelCode = false;

  public static synchronized Configuration getInstance() {
    if (instance == null) {
      instance = new Configuration();
    }
    return instance;
  }

  /**
   * Replaces the current configuration and logs its settings.
   */
  public static synchronized void setInstance(Configuration c) {
    // c must not be null, because the logging below dereferences it right away.
    instance = c;
    // Every setting is read through the new instance, so a subclass's overrides appear in the log.
    // By default doExternalLog discards the text.
    instance.doExternalLog("---Changed configuration");
    instance.doExternalLog("File to log JDI Exceptions : " + instance.getFileToLogJDIExceptions());
    instance.doExternalLog("Hide Rebel Stack Frames : " + instance.hideRebelStackFrames());
    instance.doExternalLog("Hide Rebel Threads : " + instance.hideRebelThreads());
    instance.doExternalLog("Hide Rebel Classes : " + instance.hideRebelClasses());
    instance.doExternalLog("Don't expose versioned types : " + instance.dontExposeVersionedTypes());
    instance.doExternalLog("Fix That : " + instance.fixThat());
    instance.doExternalLog("Can call Rebel runtime : " + instance.canCallRebelRuntime());
    instance.doExternalLog("Prevent stepping to Rebel code: " + instance.preventSteppingToRebelCode());
    instance.doExternalLog("Pump events: " + instance.pumpEvents());
    instance.doExternalLog("IDE identificator: " + instance.ideIdentification());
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

  /**
   * Specify a file to log JDI-exceptions. Return null for stdout, or File instance for using some file
   */
  public File getFileToLogJDIExceptions() {
    return null;
  }

  /**
   * Whether rebel added stack frames should be hidden from the rebel client.
   */
  public boolean hideRebelStackFrames() {
    return true;
  }

  /**
   * Whether rebel added threads should not be exposed to the rebel client.
   */
  public boolean hideRebelThreads() {
    return true;
  }

  /**
   * Whether rebel added classes should not be exposed to the rebel client.
   */
  public boolean hideRebelClasses() {
    return true;
  }

  /**
   * Whether rebel generated versioned types, e.g. Demo^1, should not be exposed to the rebel client.
   */
  public boolean dontExposeVersionedTypes() {
    return true;
  }

  /**
   * Whether rebel should do exception generation and handling related fixing.
   */
  public boolean fixThat() {
    return true;
  }

  /**
   * Whether the Rebel runtime can be called.
   */
  public boolean canCallRebelRuntime() {
    return true;
  }

  /**
   * Whether field accesses and modifications should be handled by Rebel or not.
   */
  public boolean handleFields() {
    // Follows canCallRebelRuntime, so overriding that one method switches fields, methods, arrays
    // and reloading together unless they are overridden as well.
    return canCallRebelRuntime();
  }

  /**
   * Whether method invocations should be handled by Rebel or not.
   */
  public boolean handleMethods() {
    return canCallRebelRuntime();
  }

  /**
   * Whether handling new array creations should be enabled or not
   */
  public boolean handleArrays() {
    return canCallRebelRuntime();
  }

  /**
   * Whether stepping behavior should be handled by Rebel.
   */
  public boolean handleStepping() {
    return true;
  }

  /**
   * Whether breakpoints on added or changed methods should be handled by Rebel or not.
   */
  public boolean handleBreakpoints() {
    return true;
  }

  /**
   * Whether method entry events should be faked for new methods that have a breakpoint.
   */
  public boolean fakeMethodEntryEvents() {
    return false;
  }

  /**
   * Whether the IDE goes on while the agent's debugger integration attaches, instead of waiting for it.
   */
  public boolean asyncAttach() {
    return false;
  }

  /**
   * Whether stepping into Rebel code should be prevented.
   */
  public boolean preventSteppingToRebelCode() {
    return true;
  }

  public boolean pumpEvents() {
    return true;
  }

  /**
   * Helper to get the user's home directory
   */
  public File getUserHomeDir() {
    // If the "user.home" property is unset, getProperty returns null and the File constructor
    // throws NullPointerException.
    return new File(System.getProperty("user.home"));
  }

  @Deprecated
  public boolean printIncomingEventsToConsole() {
    return false;
  }

  public boolean handleReloading() {
    return canCallRebelRuntime();
  }

  public void removeCacedData() {}

  /**
   * Return IDE identification in string.
   */
  public String ideIdentification() {
    return "Unknown";
  }

  /**
   * Return IDE identification 64-bit code. The most significant 8 bits encodes IDE type, the rest 56 bits encodes some
   * specific IDE information to recognize compatible configuration for it
   */
  public long ideIdentificationAsCode() {
    return IDE_UNKNOWN;
  }

  /**
   * @return wrapper proxy builder
   */
  public FactoryBuilder getWrapperProxyBuilder() {
    // A new builder is created on every call; nothing is cached here.
    return new DefaultFactoryBuilder();
  }

  /**
   * @return logger factory
   */
  public LoggerFactory getLoggerFactory() {
    // A new factory is created on every call.
    return new NopLoggerFactory();
  }

  /**
   * Empty by default. Subclasses override it to receive the settings dump written by setInstance.
   */
  public void doExternalLog(String text) {

  }

  public VMConnectionController getVMConnectionController() {
    // Returns null unless a subclass supplies a controller, so callers have to handle null.
    return null;
  }

  /**
   * Return IDE type gotten from IDE identifier
   */
  public int getIDEType() {
    // The unsigned shift keeps only the top byte, giving 0..255. IDE_TEST yields 0xFF = 255, where
    // a signed shift would give -1.
    return (int)(ideIdentificationAsCode() >>> 56);
  }

  /**
   * Whether logging of thread states after resume should be skipped.
   */
  public boolean disableLogAfterResume() {
    return false;
  }

}
