/*
 * Final value class that only passes its five process settings to the DebuggingArgumentsGson
 * constructor.
 */
package com.talnolio.jrebel.android.studio;

final class ProcessSettingsImpl extends DebuggingArgumentsGson {

  ProcessSettingsImpl(Boolean enableLog, Boolean enableTrace, InstrumentationConfig instrumentingSettings, Integer maxThreads, Integer dex2oatThreads) {
    super(enableLog, enableTrace, instrumentingSettings, maxThreads, dex2oatThreads);
  }
}
