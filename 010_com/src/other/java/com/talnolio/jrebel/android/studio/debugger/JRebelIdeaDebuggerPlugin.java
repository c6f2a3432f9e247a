/*
 * When the IDE component initializes, installs a process-wide debugger configuration and then
 * swaps the JDK's JDI virtual machine manager for a wrapped one through reflection. The
 * configuration reports the IDE's version name and build, a file for JDI exception logs, and fixed
 * true answers for its async, pumping and event switches. Its logger factory is built on first
 * request and kept in a static field, so later requests share it. Disposal does nothing.
 */
package com.talnolio.jrebel.android.studio.debugger;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jrebel.android.studio.JRebelPaths;
import com.talnolio.jrebel.android.studio.PluginBootstrap;
import com.talnolio.jrebel.android.studio.LogFactory;

import java.io.File;
import java.lang.reflect.Field;

import org.slf4j.Logger;

/**
 * JRebel for IntelliJ IDEA Debugger plugin main class
 */
public class JRebelIdeaDebuggerPlugin implements ApplicationComponent {
  private static final Logger LOGGER;

  /**
   * Written only by setLoggerFactory and read by the anonymous configuration; it stays null until
   * debugger logging is requested and its directory exists or can be created.
   */
  private static LoggerFactory loggerFactory;

  public static final String LOG_FOLDER = "debugger";

  static {
    PluginBootstrap.init();
    LOGGER = LogFactory.getLogger(JRebelIdeaDebuggerPlugin.class);
  }

  /**
   * Do initialization
   */
  @Override
  public void initComponent() {
    Configuration.setInstance(new Configuration() {
      @Override
      public long ideIdentificationAsCode() {
        return 0x0400000000000000L;
      }

      @Override
      public boolean asyncAttach() {
        return true;
      }

      @Override
      public String ideIdentification() {
        return ApplicationInfo.getInstance().getVersionName() + " " + ApplicationInfo.getInstance().getBuild().asString() + " JRebel plugin";
      }

      @Override
      public File getFileToLogJDIExceptions() {
        return new File(JRebelPaths.getInstance().getLogDirectory(), "jdi.exception.log");
      }

      @Override
      public LoggerFactory getLoggerFactory() {
        // Boolean.valueOf yields false for a missing property, so file logging is on only when
        // enable.debugger.log is set to true, in any letter case.
        if (Boolean.valueOf(System.getProperty("enable.debugger.log"))) {
          logger().f("Debugger logging is turned on.");
          if (JRebelIdeaDebuggerPlugin.getLoggerFactory() == null) {
            logger().f("Creating instance of FileLoggerFactory for debugger logging.");
            File loggerParent = new File(JRebelPaths.getInstance().getLogDirectory(), LOG_FOLDER);
            // If the directory can't be made, the superclass factory is returned and nothing is
            // stored, so the next request tries to create it again.
            if (!loggerParent.exists()) {
              if (!loggerParent.mkdirs()) {
                logger().e("Was unable to create directory to {}. Defaulting to not logging debugger actions.", loggerParent);
                return super.getLoggerFactory();
              } else {
                logger().d("Created parent directory {} for debugger logs.", loggerParent);
              }
            }

            File logFile = new File(loggerParent, "jr-android-debugger.log");
            // Stored statically so later requests return this same factory instead of building
            // another one for the same file.
            setLoggerFactory(new FileLoggerFactory(logFile));
          }

          return JRebelIdeaDebuggerPlugin.getLoggerFactory();
        }

        return super.getLoggerFactory();
      }

      @Override
      public boolean pumpEvents() {
        return true;
      }

      @Override
      public boolean fakeMethodEntryEvents() {
        return true;
      }
    });

    try {
      // Calling the static virtualMachineManager() first makes sure the manager exists; the
      // private static vmm field is then overwritten with the wrapper, so later lookups through
      // that class get the wrapped manager. Any failure, such as the class being absent at
      // runtime, is printed and startup continues with the unwrapped manager.
      Class<?> k = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
      Object vmm = k.getDeclaredMethod("virtualMachineManager").invoke(null);
      Field vmmField = k.getDeclaredField("vmm");
      vmmField.setAccessible(true);
      vmmField.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void disposeComponent() {
  }

  @Override
  public String getComponentName() {
    return "JRebelIdeaDebuggerPlugin";
  }

  static Logger logger() {
    return LOGGER;
  }

  static LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }

  static LoggerFactory setLoggerFactory(LoggerFactory loggerFactory) {
    JRebelIdeaDebuggerPlugin.loggerFactory = loggerFactory;

    return loggerFactory;
  }
}
