/*
 * Supplies debugger settings to the Configuration superclass, from a few configuration flags plus
 * two answers each subclass must give: which IDE it is and whether its own debugger logging is on.
 * Those answers decide the identification code, the log file names and whether file logging
 * replaces the superclass logger factory. The stepping and hiding flags are read once at class
 * load, and the file logger factory is kept in a static field shared by all instances.
 */
package org.zeroturnaround.jrebel.ide.debugger;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class AbstractDebuggerConfiguration extends Configuration {

  private static final Log log = Log.getInstance(AbstractDebuggerConfiguration.class);

  /**
   * Read once at class load; with the default false, stepping into internal code is prevented and
   * internals are hidden.
   */
  private static final boolean STEP_INTO_REBEL_CODE = RebelConf.getBooleanOrDefault("rebel.ide.step_into_rebel_code", false);
  private static final boolean SHOW_REBEL_INTERNALS = RebelConf.getBooleanOrDefault("rebel.ide.show_rebel_internals", false);

  public static final String DEBUG_DI_MODE_PROPERTY = "rebel.di.debugmode";
  public static final boolean DEBUG_DI = RebelConf.getBooleanOrDefault(DEBUG_DI_MODE_PROPERTY, false);

  /**
   * Shared by all instances and created lazily in getLoggerFactory, so its file name comes from
   * whichever instance creates it first.
   */
  private static LoggerFactory loggerFactory;

  /**
   * Each constant pairs a product's log-name prefix with the code returned by
   * ideIdentificationAsCode.
   */
  public enum Ide {
    ECLIPSE(Log.Product.ECLIPSE, 0x200000000000000L),
    INTELLIJ(Log.Product.INTELLIJ, 0x400000000000000L),
    NETBEANS(Log.Product.NETBEANS, 0x100000000000000L),
    JDEVELOPER(Log.Product.JDEVELOPER, 0x300000000000000L);

    final String logNameStart;
    final long ideType;

    Ide(Log.Product logProduct, long ideType) {
      this.logNameStart = logProduct.getLogNameStart();
      this.ideType = ideType;
    }
  }

  @Override
  public final long ideIdentificationAsCode() {
    return getIde().ideType;
  }

  @Override
  @NotNull
  abstract public String ideIdentification();

  @NotNull
  protected abstract Ide getIde();

  protected abstract boolean isIdeDebuggerLoggingEnabled();

  private boolean isDebugLoggingEnabled() {
    return DEBUG_DI || isIdeDebuggerLoggingEnabled();
  }

  @Override
  @NotNull
  public final File getUserHomeDir() {
    return JRebelCommon.getUserHomeDir();
  }

  @Override
  public final synchronized LoggerFactory getLoggerFactory() {
    // Either the system-wide debug mode or the subclass's logging switch selects a file logger in
    // the user home directory; otherwise the superclass factory is returned.
    if (isDebugLoggingEnabled()) {
      log.debug("using custom loggerFactory");

      if (loggerFactory == null) {
        loggerFactory = new FileLoggerFactory(new File(getUserHomeDir(), getLogFileName()));
      }
      return loggerFactory;
    } else {
      log.debug("using parent loggerFactory");
      return super.getLoggerFactory();
    }
  }

  @Override
  public final VMConnectionController getVMConnectionController() {
    return null;
  }

  @Override
  public final void doExternalLog(String text) {
    log.info("[DI] " + text);
  }

  @Override
  public final boolean preventSteppingToRebelCode() {
    return !STEP_INTO_REBEL_CODE;
  }

  /**
   * The four hide methods follow the same flag and, unlike the final methods above, can be
   * overridden.
   */
  @Override
  public boolean hideRebelStackFrames() {
    return !SHOW_REBEL_INTERNALS;
  }

  @Override
  public boolean hideRebelThreads() {
    return !SHOW_REBEL_INTERNALS;
  }

  @Override
  public boolean hideRebelClasses() {
    return !SHOW_REBEL_INTERNALS;
  }

  @Override
  public boolean dontExposeVersionedTypes() {
    return !SHOW_REBEL_INTERNALS;
  }

  @Nullable
  @Override
  public final File getFileToLogJDIExceptions() {
    // Unlike getLoggerFactory, only the subclass's switch enables this file; with DEBUG_DI alone
    // the result is null.
    if (isIdeDebuggerLoggingEnabled()) {
      return new File(getUserHomeDir(), String.format("%s-debugger-exceptions.log", getIde().logNameStart));
    } else {
      return null;
    }
  }

  @NotNull
  public String getLogFileName() {
    return String.format("%s-debugger.log", getIde().logNameStart);
  }
}
