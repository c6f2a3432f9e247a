/*
 * Feature switches as typed option objects: boolean flags for statistics, reporting, updates,
 * caching, serialization, fast boot and bytecode behaviour, string options for an identifier and
 * user, an integer redeploy interval, and an enumeration for resource bundle reloading. all()
 * gives a generic Option array for callers that iterate the options rather than name each
 * accessor.
 */
package com.talnolio.jrebel.conf.bus.agent;

import com.talnolio.jrebel.conf.bus.option.BooleanOption;
import com.talnolio.jrebel.conf.bus.option.EnumerationOption;
import com.talnolio.jrebel.conf.bus.option.IntegerOption;
import com.talnolio.jrebel.conf.bus.option.Option;
import com.talnolio.jrebel.conf.bus.option.StringOption;

/**
 * Features configuration.
 */
public interface FeatureConfig extends Cloneable {
  
  /** Getter for all the options. */
  Option[] all();
  
  //-----
  
  BooleanOption statisticsEnabled();
  BooleanOption usageReportingEnabled();
  BooleanOption updateDisabled();
  StringOption UUID();
  StringOption user();
  IntegerOption redeployInSeconds();
  BooleanOption resourceCacheEnabled();
  EnumerationOption resourceBundleReloadEnabled();
  BooleanOption serializationEnabled();
  BooleanOption fastBootEnabled();
  BooleanOption filterMissingTypesEnabled();
  BooleanOption transformStackTraceEnabled();
  BooleanOption bytecodeCheckEnabled();
  BooleanOption thisRenameEnabled();
  
  //-----
  
  Object clone();
  void readValuesFrom(FeatureConfig config);

}
