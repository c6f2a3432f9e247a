/*
 * Adds the running JVM's vendor and version, read through SystemUtils, to the analytics
 * properties.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

import org.apache.commons.lang3.SystemUtils;

public final class JvmInfoReporter implements PropsEnricher {

  @Override
  public final void enrich(Props properties) {
    properties.put("JVM Vendor", SystemUtils.JAVA_VENDOR);
    properties.put("JVM Version", SystemUtils.JAVA_VERSION);
  }
}
