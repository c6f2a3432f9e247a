/*
 * Contributes two license properties: the expired flag, which may be null, and the expiry date as
 * text from MetricsUtil. The one-argument constructor leaves the date null.
 */
package com.talnolio.jrebel.android.studio;

import org.joda.time.DateTime;

public class LicenseExpiryMetric implements PropertiesContributor {
	
	private Boolean expired;
	private DateTime expiry;

	public LicenseExpiryMetric(Boolean expired, DateTime expiry) {
		this.expired = expired;
		this.expiry = expiry;
	}

	public LicenseExpiryMetric(boolean property) {
		expired = property;
	}

	@Override
	public void accept(EventProperties.Builder builder) {
		builder.putProperty("License expired", PropertyValue2.ofBoolean(expired));
		builder.putProperty("License expires", PropertyValue2.ofString(MetricsUtil.toStringValue(expiry)));
	}

}
