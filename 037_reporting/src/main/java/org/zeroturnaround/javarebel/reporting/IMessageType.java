/*
 * Describes a report kind: its event name, proxy use, and whether identify and track payloads are
 * sent.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.preferences.Preferences;

public interface IMessageType {

    boolean shouldIdentify(ILicensing.SDKLicenseInfo license);

    boolean shouldTrack(ILicensing.SDKLicenseInfo license, Preferences pref);

    boolean useProxy();

    String getName();
}
