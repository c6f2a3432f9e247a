/*
 * Groups the agent's feature switches and settings as option objects, each built with a rebel.*
 * property key and, for most, a default. The all array lists the options that clone,
 * readValuesFrom and the property conversion walk over. Options of two configs are matched by
 * their index in that array. An option left out of all would be skipped by copying and by property
 * reads and writes.
 */
package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.jrebel.conf.bus.agent.FeatureConfig;
import com.talnolio.jrebel.conf.bus.agent.ResourceBundleReload;
import com.talnolio.jrebel.conf.bus.option.BooleanOption;
import com.talnolio.jrebel.conf.bus.option.BooleanOptionImpl;
import com.talnolio.jrebel.conf.bus.option.EnumerationOption;
import com.talnolio.jrebel.conf.bus.option.EnumerationOptionImpl;
import com.talnolio.jrebel.conf.bus.option.IntegerOption;
import com.talnolio.jrebel.conf.bus.option.IntegerOptionImpl;
import com.talnolio.jrebel.conf.bus.option.Option;
import com.talnolio.jrebel.conf.bus.option.StringOption;
import com.talnolio.jrebel.conf.bus.option.StringOptionImpl;

public class FeatureConfigImpl implements FeatureConfig {

  public Object clone() {
    // A fresh instance supplies default-valued options, then each one takes the value of the
    // option at the same index here.
    FeatureConfigImpl result = new FeatureConfigImpl();
    for (int i = 0; i < all.length; i++) {
      result.all[i].read(all[i]);
    }
    return result;
  }
  
  public void readValuesFrom(FeatureConfig copy) {
    for (int i = 0; i < all.length; i++) {
      // Pairs options by position, so the other config's all() must list the same option types in
      // the same order. A shorter array makes this throw ArrayIndexOutOfBoundsException.
      all[i].read(copy.all()[i]);
    }
  }
  
  public Option[] all() {
    // Returns the field itself, so a caller that changes the array changes this config.
    return all;
  }
  
  public BooleanOption bytecodeCheckEnabled() {
    return bytecodeCheckEnabled;
  }

  public BooleanOption fastBootEnabled() {
    return fastBootEnabled;
  }

  public IntegerOption redeployInSeconds() {
    return redeployInSeconds;
  }

  public BooleanOption resourceCacheEnabled() {
    return resourceCacheEnabled;
  }

  public EnumerationOption resourceBundleReloadEnabled() {
    return resourceBundleReloadEnabled;
  }

  public BooleanOption statisticsEnabled() {
    return statisticsEnabled;
  }

  public BooleanOption thisRenameEnabled() {
    return thisRenameEnabled;
  }

  public BooleanOption updateDisabled() {
    return updateDisabled;
  }

  public BooleanOption usageReportingEnabled() {
    return usageReportingEnabled;
  }

  public StringOption user() {
    return user;
  }

  public StringOption UUID() {
    return uuid;
  }


  public BooleanOption serializationEnabled() {
    return serializationEnabled;
  }

  public BooleanOption filterMissingTypesEnabled() {
    return filterMissingTypesEnabled;
  }
  
  public BooleanOption transformStackTraceEnabled() {
    return transformStackTraceEnabled;
  }

  private final BooleanOption statisticsEnabled = new BooleanOptionImpl("rebel.stats", true);

  private final BooleanOption updateDisabled = new BooleanOptionImpl("rebel.disable_update", false);
  
  private final BooleanOption usageReportingEnabled = new BooleanOptionImpl("rebel.usage_reporting", true);

  /**
   * Unlike the boolean options, the string and integer options are built with no default argument.
   */
  private final StringOption uuid = new StringOptionImpl("rebel.uuid");

  private final StringOption user = new StringOptionImpl("rebel.user");

  private final IntegerOption redeployInSeconds = new IntegerOptionImpl("rebel.stats.time");

  private final BooleanOption resourceCacheEnabled = new BooleanOptionImpl("rebel.resource_cache", true);
  
  private final EnumerationOption resourceBundleReloadEnabled =
    new EnumerationOptionImpl("rebel.reload_bundles",
      ResourceBundleReload.ALL,
      ResourceBundleReload.DEFAULT);

  private final BooleanOption serializationEnabled = new BooleanOptionImpl("rebel.serialization", true);

  private final BooleanOption fastBootEnabled = new BooleanOptionImpl("rebel.fast_boot", true);

  private final BooleanOption filterMissingTypesEnabled = new BooleanOptionImpl("rebel.filter_missing_types", /* default = */ false);
  
  private final BooleanOption transformStackTraceEnabled = new BooleanOptionImpl("rebel.transform_stack_trace", /* default = */ true);

  private final BooleanOption bytecodeCheckEnabled = new BooleanOptionImpl("rebel.check_bytecode", false);

  private final BooleanOption thisRenameEnabled = new BooleanOptionImpl("rebel.rename_this", true);
  
  /**
   * Declared after every option field because field initializers run in source order; placed
   * earlier, the array would hold nulls. Its order, not the getter order, fixes the index pairing
   * used by clone and readValuesFrom and the order in which options write their properties.
   */
  private final Option[] all = {
      statisticsEnabled,
      updateDisabled,
      usageReportingEnabled,
      uuid,
      user,
      
      redeployInSeconds,
      resourceCacheEnabled,
      resourceBundleReloadEnabled,
      serializationEnabled,
      bytecodeCheckEnabled,
      fastBootEnabled,
      thisRenameEnabled,
      filterMissingTypesEnabled,
      transformStackTraceEnabled
  };

}
