/*
 * Logging settings as typed options: flags for standard output, general and performance logging,
 * an enumerated level and a log file, with all() offering them generically.
 */
package com.talnolio.jrebel.conf.bus.agent;

import com.talnolio.jrebel.conf.bus.option.BooleanOption;
import com.talnolio.jrebel.conf.bus.option.EnumerationOption;
import com.talnolio.jrebel.conf.bus.option.FileOption;
import com.talnolio.jrebel.conf.bus.option.Option;

/**
 * Logging configuration.
 */
public interface LogConfig extends Cloneable {
  
  /** Getter for all the options. */
  Option[] all();

  //-----
  
  BooleanOption standardOutputLogEnabled();
  BooleanOption logEnabled();
  EnumerationOption logLevel();
  BooleanOption perfomanceLogEnabled();
  FileOption logFile();
  
  //-----
  
  Object clone();
  void readValuesFrom(LogConfig config);

}
