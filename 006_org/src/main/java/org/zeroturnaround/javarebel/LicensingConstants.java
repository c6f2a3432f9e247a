/*
 * Holds shared licensing names and defaults: the license file name, a preference key, a property
 * key for the offline lease length, and a default length of seven days.
 */
package org.zeroturnaround.javarebel;

public interface LicensingConstants
{
	public final static String LICENSE_FILE_NAME = "jrebel.lic";

	public final static String PREF_KEEP_LS_OFFLINE = "licensing.ls.keep-offline";

	public final static String PROP_OFFLINE_LEASE_DURATION = "rebel.ide.offline_lease_duration";

	public final static int DEFAULT_OFFLINE_DAYS_DURATION = 7;
}
