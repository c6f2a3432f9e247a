/*
 * Supplies the debugger settings that the JDI layer reads through Configuration, with subclasses
 * naming the IDE and whether its own debugger logging is on. The visibility flags for Rebel
 * internals are read once, when the class loads, and default to false, so stepping into Rebel code
 * and showing its frames, threads and classes stay blocked unless those properties are set. Debug
 * logging is on when either rebel.di.debugmode or the subclass flag is true. In that case a file
 * logger in the user home directory is built once and kept in a static field. Otherwise the
 * parent's factory is used.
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
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Provides the custom parameters for the Debugger tool if running within Debugger
 */
public abstract class AbstractDebuggerConfiguration extends Configuration {

  private static final Log log = Log.getInstance(AbstractDebuggerConfiguration.class);

  // debugger is invisible inside rebel classes
  private static final boolean STEP_INTO_REBEL_CODE = RebelConf.getBooleanOrDefault("rebel.ide.step_into_rebel_code", false);
  private static final boolean SHOW_REBEL_INTERNALS = RebelConf.getBooleanOrDefault("rebel.ide.show_rebel_internals", false);


  // system property name to enable logging in DI via console argument
  public static final String DEBUG_DI_MODE_PROPERTY = "rebel.di.debugmode";

  // system property value to enable logging in DI, default false
  public static final boolean DEBUG_DI = RebelConf.getBooleanOrDefault(DEBUG_DI_MODE_PROPERTY, false);

  // factory cache
  private static LoggerFactory loggerFactory;


  /**
   * IDE identification code.
   */
  public enum Ide {
    /**
     * Each code is a multiple of 2^56: 1024L to the fifth power is 2^50, and 2^50 times 128 is
     * 2^57, or 2 × 2^56. NETBEANS is 1, JDEVELOPER 3, INTELLIJ 4 and VSCODE 5 times 2^56. The
     * leading L makes the product long arithmetic, so it cannot overflow int. The largest, 5 ×
     * 2^56, still fits below the long maximum of 2^63.
     */
    ECLIPSE(Log.Product.ECLIPSE, 1024L * 1024 * 1024 * 1024 * 1024 * 128),
    INTELLIJ(Log.Product.INTELLIJ, 1024L * 1024 * 1024 * 1024 * 1024 * 256),
    NETBEANS(Log.Product.NETBEANS, 1024L * 1024 * 1024 * 1024 * 1024 * 64),
    JDEVELOPER(Log.Product.JDEVELOPER, 1024L * 1024 * 1024 * 1024 * 1024 * 192),
    VSCODE(Log.Product.VSCODE, 1024L * 1024 * 1024 * 1024 * 1024 * 320);

    final String logNameStart;
    final long ideType;

    Ide(Log.Product logProduct, long ideType) {
      // Prefix of the debugger log file names built by getLogFileName and
      // getFileToLogJDIExceptions.
      this.logNameStart = logProduct.getLogNameStart();
      this.ideType = ideType;
    }
  }

  /**
   * IDE identification code as a number.
   */
  @Override
  public final long ideIdentificationAsCode() {
    return getIde().ideType;
  }

  /**
   * IDE identification as string.
   */
  @Override
  @NotNull
  public abstract String ideIdentification();

  @NotNull
  protected abstract Ide getIde();

  protected abstract boolean isIdeDebuggerLoggingEnabled();

  private boolean isDebugLoggingEnabled() {
    // The global property turns logging on for every IDE; the subclass flag can also turn it on
    // for one IDE.
    return DEBUG_DI || isIdeDebuggerLoggingEnabled();
  }

  @NotNull
  @Override
  public final File getUserHomeDir() {
    return JRebelConfiguration.getUserHomeDir();
  }

  @Override
  public synchronized final LoggerFactory getLoggerFactory() {
    if (isDebugLoggingEnabled()) {
      log.debug("using custom loggerFactory");
      // The field is static, so the factory built on the first enabled call is returned to every
      // later enabled call of any instance. It keeps that call's file name even when a later
      // instance reports another IDE.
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

  /**
   * Stepping into Rebel code is allowed only when rebel.ide.step_into_rebel_code is set.
   */
  @Override
  public final boolean preventSteppingToRebelCode() {
    return !STEP_INTO_REBEL_CODE;
  }


  /**
   * ja-internal stacktrace frames
   */
  @Override
  public boolean hideRebelStackFrames() {
    return !SHOW_REBEL_INTERNALS;
  }

  /**
   * ja-internal threads
   */
  @Override
  public boolean hideRebelThreads() {
    return !SHOW_REBEL_INTERNALS;
  }

  /**
   * ja-internal classes
   */
  @Override
  public boolean hideRebelClasses() {
    return !SHOW_REBEL_INTERNALS;
  }

  /**
   * Versioned* classes
   */
  @Override
  public boolean dontExposeVersionedTypes() {
    return !SHOW_REBEL_INTERNALS;
  }

  @Nullable
  @Override
  public final File getFileToLogJDIExceptions() {
    if (isIdeDebuggerLoggingEnabled()) {
      // Gives <logNameStart>-debugger-exceptions.log in the user home directory. This depends only
      // on the subclass flag, not on rebel.di.debugmode.
      return new File(getUserHomeDir(), String.format("%s-debugger-exceptions.log", getIde().logNameStart));
    } else {
      return null;
    }
  }

  @NotNull
  public String getLogFileName() {
    // The same prefix gives <logNameStart>-debugger.log. getLoggerFactory uses this name when it
    // first builds the cached file logger.
    return String.format("%s-debugger.log", getIde().logNameStart);
  }
}
