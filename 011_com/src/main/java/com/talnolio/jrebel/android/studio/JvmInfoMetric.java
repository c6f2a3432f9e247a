/*
 * Adds the running JVM's vendor and version, read from Commons Lang SystemUtils, as two string
 * properties.
 */
package com.talnolio.jrebel.android.studio;

import org.apache.commons.lang3.SystemUtils;

public class JvmInfoMetric implements PropertiesContributor {

	@Override
	public void accept(EventProperties.Builder builder) {
		builder.putProperty("JVM Vendor", PropertyValue2.ofString(SystemUtils.JAVA_VENDOR));
		builder.putProperty("JVM Version", PropertyValue2.ofString(SystemUtils.JAVA_VERSION));
	}
}
