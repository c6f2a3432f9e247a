/*
 * Contract for the wizard's shared settings: a getter and setter for each choice, listener
 * registration for change events, and the license state. WizardStateImpl implements it, and
 * WizardStateUtil saves and restores it through Properties.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.option.FileOption;
import com.talnolio.jrebel.conf.model.ActivationType;
import com.talnolio.jrebel.conf.model.LicenseStatus;

public interface WizardState {
	Item getIDE();
	
	void setIDE(Item ide);

	boolean isMavenUsed();
	
	void setMavenUsed(boolean mavenUsed);
	
	boolean isApplicationConfiguredManually();
	
	void setApplicationConfiguredManually(boolean enabled);
	
	boolean isStartContainerFromIDESupported();

	boolean isStartServerFromIDE();
	
	void setStartServerFromIDE(boolean startContainerFromIDE);

	Item getJavaVersion();
	
	void setJavaVersion(Item javaVersion);
	
	Item getOperatingSystem();
	
	void setOperatingSystem(Item operatingSystem);
	
	/**
	 * The result depends on the current Java version; WizardStateImpl throws
	 * IllegalArgumentException for a version outside JavaVersion.ALL.
	 */
	Item[] getServersAvailable();
	
	Item getServer();
	
	void setServer(Item server);
	
	void addListener(WizardStateListener listener);
	
	void removeListener(WizardStateListener listener);
	
	int getRedeployTime();
	
	void setRedeployTime(int redeployTime);
	
	FileOption licenseFile();
	
	boolean hasValidLicense();

	void setHasValidLicense(boolean hasValidLicense);

	boolean isConnectionPossible();
	
	void setConnectionPossible(boolean connectionStatus);
	
	boolean isRegistrationCompleted();
	
	void setRegistrationCompleted(boolean registrationCompleted);
	
	ActivationType getActivationType();
	
	void setActivationType(ActivationType activationType);
	
	/**
	 * In WizardStateImpl the first call queries the license and caches the result;
	 * renewLicenseStatus queries again and notifies listeners.
	 */
	LicenseStatus getLicenseStatus();
	
	void renewLicenseStatus();
}
