/*
 * Callbacks fired by WizardStateImpl after a setting changes, one per setting plus license status
 * and registration; WizardStateAdapter implements every callback as a no-op, so subclasses
 * override only the ones they need.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.model.LicenseStatus;

public interface WizardStateListener {
	void ideChanged(Item ide);
	
	void mavenUsedChanged(boolean mavenUsed);
	
	void applicationConfiguredManuallyChanged(boolean enabled);
	
    void startServerFromIDEChanged(boolean startContainerFromIDE);

    void javaVersionChanged(Item javaVersion);
	
	void operatingSystemChanged(Item operatingSystem);

	void serverChanged(Item server);
	
	void redeployTimeChanged(int redeployTime);
	
	void connectionStatusChanged(boolean connectionStatus);
	
	void licenseStatusChanged(LicenseStatus licenseStatus);

	void registrationCompleted(boolean completed);
}
