package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.model.LicenseStatus;

/**
 * No-op listener base. Extend it and override only the callbacks you need, so new
 * WizardStateListener methods only have to be added here.
 */
public class WizardStateAdapter implements WizardStateListener {

	public void ideChanged(Item ide) {
		// override when interested
	}

	public void mavenUsedChanged(boolean mavenUsed) {
		// override when interested
	}
	
	public void applicationConfiguredManuallyChanged(boolean enabled) {
		// override when interested
	}
	
	public void startServerFromIDEChanged(boolean startContainerFromIDE) {
		// override when interested
	}
	
	public void javaVersionChanged(Item javaVersion) {
		// override when interested
	}
	
	public void operatingSystemChanged(Item operatingSystem) {
		// override when interested
	}

	public void serverChanged(Item server) {
		// override when interested
	}
	
	public void redeployTimeChanged(int redeployTime) {
		// override when interested
	}
	
	public void connectionStatusChanged(boolean connectionStatus) {
		// override when interested
	}
	
	public void licenseStatusChanged(LicenseStatus licenseStatus) {
		// override when interested
	}
	
	public void registrationCompleted(boolean completed) {
		// override when interested
	}
}
