/*
 * Holds the wizard's current choices in memory and passes each change on to registered
 * WizardStateListener objects. Each notifying setter stores the value and then calls the matching
 * xxxChanged method, which logs at debug level and invokes the same callback on every listener in
 * registration order. The IDE, Maven, manual-configuration, start-from-IDE, Java version,
 * operating system and server setters return early when the value is unchanged, while the redeploy
 * time, connection status and registration setters always notify. The license status is fetched
 * lazily through LicenseQueryHelper and cached until renewLicenseStatus is called.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.option.FileOption;
import com.talnolio.jrebel.conf.bus.option.FileOptionImpl;
import com.talnolio.jrebel.conf.model.ActivationType;
import com.talnolio.jrebel.conf.model.LicenseStatus;
import com.talnolio.jrebel.conf.util.LicenseQueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WizardStateImpl implements WizardState {
	private static final Log log = LogFactory.getLog(WizardStateImpl.class);
	
	private Item ide = IDE.DEFAULT;
	private boolean mavenUsed = false;
	private boolean applicationConfiguredManually = true;
	private boolean startServerFromIDE = true;
	private Item javaVersion = JavaVersion.DEFAULT;
	private Item operatingSystem = OperatingSystem.DEFAULT;
	private Item server = Server.DEFAULT;
	/**
	 * License file option keyed "rebel.license"; WizardStateUtil writes and reads it together with
	 * the other settings.
	 */
	private FileOption licenseFile = new FileOptionImpl("rebel.license");

	private ActivationType activationType = ActivationType.SELECTION_LICENSE_FILE;

	/**
	 * Starting redeploy time, kept until setRedeployTime or a saved rebel.stats.time value
	 * replaces it.
	 */
	private int redeployTime = 146;
	
	/**
	 * Raw list of WizardStateListener; duplicates are allowed, so a listener added twice is called
	 * twice and removeListener drops only its first copy.
	 */
	private final List listeners = new ArrayList();

	private boolean connectionStatus;
	private boolean hasValidLicense;
	private boolean registrationCompleted;
	
	/**
	 * Null until the first getLicenseStatus or renewLicenseStatus call.
	 */
	private LicenseStatus licenseStatus;

	public Item getIDE() {
		return ide;
	}

	/**
	 * A null argument throws IllegalArgumentException; an equal Item returns early, so listeners
	 * see no event.
	 */
	public void setIDE(Item ide) {
		if (ide == null)
			throw new IllegalArgumentException();
		if (this.ide.equals(ide))
			return;
		this.ide = ide;
		ideChanged(ide);
	}

	public boolean isMavenUsed() {
		return mavenUsed;
	}

    public void setMavenUsed(boolean mavenUsed) {
        if (this.mavenUsed == mavenUsed)
            return;
        this.mavenUsed = mavenUsed;
        mavenUsedChanged(mavenUsed);
    }

    public boolean isApplicationConfiguredManually() {
		return applicationConfiguredManually;
	}

    public void setApplicationConfiguredManually(boolean enabled) {
    	if (applicationConfiguredManually == enabled)
    		return;
        applicationConfiguredManually = enabled;
        applicationConfiguredManuallyChanged(enabled);
    }

    public boolean isStartServerFromIDE() {
        return startServerFromIDE;
    }

    public void setStartServerFromIDE(boolean startContainerFromIDE) {
        if (startServerFromIDE == startContainerFromIDE) {
            return;
        }
        startServerFromIDE = startContainerFromIDE;
        startServerFromIDEChanged(startContainerFromIDE);
    }

    /**
     * True for each IDE constant except OTHER, which gives false.
     */
    public boolean isStartContainerFromIDESupported() {
        return IDE.ECLIPSE.equals(ide) || IDE.MYECLIPSE.equals(ide) || IDE.INTELLIJ_8.equals(ide) || IDE.INTELLIJ_10.equals(ide) || IDE.NETBEANS.equals(ide);
    }

	public Item getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(Item javaVersion) {
		if (javaVersion == null)
			throw new IllegalArgumentException();
		if (this.javaVersion.equals(javaVersion))
			return;
		this.javaVersion = javaVersion;
		javaVersionChanged(javaVersion);
	}

	public Item getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(Item operatingSystem) {
		if (operatingSystem == null)
			throw new IllegalArgumentException();
		if (this.operatingSystem.equals(operatingSystem))
			return;
		this.operatingSystem = operatingSystem;
		operatingSystemChanged(operatingSystem);
	}

	public Item[] getServersAvailable() {
		Item[] result;
		// setJavaVersion accepts any non-null Item, so one that is not among the three JavaVersion
		// constants reaches the else branch and throws here.
		if (JavaVersion.V15_PLUS.equals(javaVersion))
			result = Server.ALL_V15;
		else if (JavaVersion.V14.equals(javaVersion))
			result = Server.ALL_V14;
		else if (JavaVersion.IBM.equals(javaVersion))
			result = Server.ALL_IBM;
		else
			throw new IllegalArgumentException("Unknown Java Version: " + javaVersion);
		// "Other" and "Standalone" always go last, the rest in natural order
		Comparator comparator = new Comparator() {
			// Example: compare(OTHER, x) is 1 for any x, and compare(STANDALONE, OTHER) is -1, so
			// a list holding both ends with STANDALONE and then OTHER.
			public int compare(Object o1, Object o2) {
				Item i1 = (Item) o1, i2 = (Item) o2;
				if (i1 == Server.OTHER)
					return 1;
				if (i2 == Server.OTHER)
					return -1;
				if (i1 == Server.STANDALONE)
					return 1;
				if (i2 == Server.STANDALONE)
					return -1;
				return i1.compareTo(i2);
			}
		};
		// Sorts the Server interface's own array, not a copy, and returns that same array, so
		// every caller shares the constant.
		Arrays.sort(result, comparator);
		return result;
	}

	public Item getServer() {
		return server;
	}

	public void setServer(Item server) {
		if (server == null)
			throw new IllegalArgumentException();
		if (this.server.equals(server))
			return;
		this.server = server;
		serverChanged(server);
	}
	
	public int getRedeployTime() {
		return redeployTime;
	}

	/**
	 * No equality check here: setting the current value still logs and notifies every listener.
	 */
	public void setRedeployTime(int redeployTime) {
		this.redeployTime = redeployTime;
		redeployTimeChanged(redeployTime);
	}
	
	/**
	 * The notify methods walk this list with an ArrayList iterator, so adding or removing a
	 * listener from inside a callback can make that iterator throw
	 * ConcurrentModificationException.
	 */
	public void addListener(WizardStateListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(WizardStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Public, so calling it directly notifies listeners without changing the stored IDE; the other
	 * xxxChanged methods below behave the same way.
	 */
	public void ideChanged(Item ide) {
		if (log.isDebugEnabled())
			log.debug("New IDE: " + ide);
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).ideChanged(ide);
	}

	public void mavenUsedChanged(boolean mavenUsed) {
		if (log.isDebugEnabled())
			log.debug("New Maven Used: " + mavenUsed);
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).mavenUsedChanged(mavenUsed);
	}
	
	public void applicationConfiguredManuallyChanged(boolean enabled) {
		if (log.isDebugEnabled())
			log.debug("New Application Configured Manually: " + enabled);
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).applicationConfiguredManuallyChanged(enabled);
	}

    public void startServerFromIDEChanged(boolean startContainerFromIDE) {
        if (log.isDebugEnabled())
            log.debug("New Start Server from IDE: " + startContainerFromIDE);

        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            ((WizardStateListener) it.next()).startServerFromIDEChanged(startContainerFromIDE);
        }
    }

    public void javaVersionChanged(Item javaVersion) {
		if (log.isDebugEnabled())
			log.debug("New Java Version: " + javaVersion);
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).javaVersionChanged(javaVersion);
	}
	
	public void operatingSystemChanged(Item operatingSystem) {
		if (log.isDebugEnabled())
			log.debug("New Operating System: " + operatingSystem);
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).operatingSystemChanged(operatingSystem);
	}

	public void serverChanged(Item server) {
		if (log.isDebugEnabled())
			log.debug("New Server: " + server);
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).serverChanged(server);
	}
	
	public void redeployTimeChanged(int redeployTime) {
		if (log.isDebugEnabled())
			log.debug("New redeploy time: " + redeployTime);
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).redeployTimeChanged(redeployTime);
	}

	public FileOption licenseFile() {
		return licenseFile;
	}
	
	public boolean isConnectionPossible() {
		return connectionStatus;
	}
	
	/**
	 * Notifies even when the status is unchanged; connectionStatusChanged writes no debug log,
	 * unlike the other notify methods.
	 */
	public void setConnectionPossible(boolean connectionStatus) {
		this.connectionStatus = connectionStatus;
		connectionStatusChanged(connectionStatus);
	}

	public void connectionStatusChanged(boolean connectionStatus) {
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).connectionStatusChanged(connectionStatus);
	}

	public boolean hasValidLicense() {
		return hasValidLicense;
	}
	
	/**
	 * Only stores the flag; no listener callback exists for it.
	 */
	public void setHasValidLicense(boolean hasValidLicense) {
		this.hasValidLicense = hasValidLicense;
	}

	public boolean isRegistrationCompleted() {
		return registrationCompleted;
	}

	/**
	 * Stores the value and then notifies on every call, even when the value is unchanged.
	 */
	public void setRegistrationCompleted(boolean registrationCompleted) {
		this.registrationCompleted = registrationCompleted;
		registrationCompleted(registrationCompleted);
	}
	
	public void registrationCompleted(boolean completed) {
		for (Iterator it = listeners.iterator(); it.hasNext(); )
			((WizardStateListener) it.next()).registrationCompleted(registrationCompleted);
	}

	public ActivationType getActivationType() {
		return activationType;
	}

	/**
	 * Stores the type without any listener event.
	 */
	public void setActivationType(ActivationType type) {
		this.activationType = type;
	}

	/**
	 * Lazy: the first call fills the cache through renewLicenseStatus, and later calls return the
	 * cached status until renewLicenseStatus runs again.
	 */
	public LicenseStatus getLicenseStatus() {
		if (licenseStatus == null)
			renewLicenseStatus();
		return licenseStatus;
	}

	/**
	 * Replaces the cache with a fresh query result, logs it, and then passes it to every listener;
	 * getLicenseStatus relies on this method to fill the cache.
	 */
	public void renewLicenseStatus() {
		licenseStatus = LicenseQueryHelper.queryLicenseInfo();
		log.debug("License query result: " + licenseStatus.toString());
		for (Iterator it = listeners.iterator(); it.hasNext(); ) {
			WizardStateListener listener = (WizardStateListener) it.next();
			listener.licenseStatusChanged(licenseStatus);
		}
	}
}
