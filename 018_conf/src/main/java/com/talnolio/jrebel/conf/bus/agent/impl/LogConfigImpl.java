/*
 * Holds the logging settings as options in a fixed all array that clone and readValuesFrom walk by
 * index. The enabled flag has no property key of its own. The property conversion derives it from
 * whether the log level key is present, and writes the level, performance flag and file only while
 * it is set.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.LogConfig;
import com.talnolio.jrebel.conf.bus.agent.LogLevel;
import com.talnolio.jrebel.conf.bus.option.BooleanOption;
import com.talnolio.jrebel.conf.bus.option.BooleanOptionImpl;
import com.talnolio.jrebel.conf.bus.option.EnumerationOption;
import com.talnolio.jrebel.conf.bus.option.EnumerationOptionImpl;
import com.talnolio.jrebel.conf.bus.option.FileOption;
import com.talnolio.jrebel.conf.bus.option.FileOptionImpl;
import com.talnolio.jrebel.conf.bus.option.Option;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogConfigImpl implements LogConfig {

  private static final Log log = LogFactory.getLog(LogConfigImpl.class);

  public Option[] all() {
    return all;
  }

  public BooleanOption standardOutputLogEnabled() {
    return standardOutputLogEnabled;
  }

  public BooleanOption logEnabled() {
    return logEnabled;
  }

  public EnumerationOption logLevel() {
    return logLevel;
  }

  public BooleanOption perfomanceLogEnabled() {
    return perfomanceLogEnabled;
  }

  public FileOption logFile() {
    return logFile;
  }

  public Object clone() {
    LogConfigImpl result = new LogConfigImpl();
    // Starts from defaults and copies each option by position from this instance.
    for (int i = 0; i < all.length; i++) {
      result.all[i].read(all[i]);
    }
    return result;
  }

  public void readValuesFrom(LogConfig copy) {
    for (int i = 0; i < all.length; i++) {
      // The other config's all() must follow the same order and length.
      all[i].read(copy.all()[i]);
    }
  }

  private final BooleanOption standardOutputLogEnabled = new BooleanOptionImpl("rebel.log.stdout", true);
  /**
   * Built without a key, so this flag is not bound to a property name of its own.
   */
  private final BooleanOption logEnabled = new BooleanOptionImpl(false);
  private final EnumerationOption logLevel = new EnumerationOptionImpl("rebel.log", LogLevel.ALL_LEVELS, LogLevel.DEFAULT);
  private final BooleanOption perfomanceLogEnabled = new BooleanOptionImpl("rebel.log.perf", false);
  private final FileOption logFile = new FileOptionImpl("rebel.log.file");
  /**
   * Must stay after the fields above, since initializers run in order and an earlier placement
   * would store nulls.
   */
  private final Option[] all = {
      standardOutputLogEnabled,
      logEnabled,
      logLevel,
      perfomanceLogEnabled,
      logFile
  };

}
