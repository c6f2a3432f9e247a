/*
 * Holds the JRebel IDE settings as a lazily created singleton, mirroring jrebel.properties in the
 * user's JRebel metadata directory. Known settings are typed Option objects, and every other key
 * in the file becomes a custom Property. init loads the file through RebelConf, and propsUpdated
 * spreads its values into the options and custom properties, while a loading flag keeps that step
 * from scheduling saves. Changes to options or custom properties call scheduleSave, which hands
 * this object to the adapter for an asynchronous save. save merges the in-memory values into a
 * freshly read file, so keys changed by others since the last load are kept.
 */
package org.zeroturnaround.jrebel.client.config;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.javarebel.conf.RebelPropertyResolver;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.options.ComputedOption;
import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.InvertedBooleanOption;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelConfiguration {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelConfiguration.class);

	public static final String CUSTOM_PROP_REBEL_NOTIFICATION_URL = "rebel.notification.url";

	/**
	 * Holder class for IoDII
	 */
	private static class Holder {
		/**
		 * The nested holder defers construction, and with it the first file read, until getDefault
		 * is first called; class initialization runs it once.
		 */
		private final static JRebelConfiguration instance = new JRebelConfiguration();
	}

	/**
	 * True only while init runs. scheduleSave checks it, so values pushed in from the file do not
	 * trigger a save back to the file.
	 */
	private volatile boolean loading = false;
	private volatile boolean disableScheduleSave = false;

	/**
	 * A synchronized list; every loop over it here locks on the list itself, as iterating a
	 * synchronized list requires.
	 */
	private final List<Property> customProperties = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Snapshot of the file as last read or written. save compares against it to find which keys
	 * this object changed or removed.
	 */
	private final Properties lastKnownPropsInFile = new Properties();
	private final List<Option<?>> options;

	private final Option<File> licenseFile = Option.file("rebel.license");
	private final Option<Integer> avgRedeployTime = Option.intWithDefault("rebel.stats.time", 146);
	/**
	 * The default of the version-check option comes from the separate rebel.disable_update
	 * setting, read once when the object is built.
	 */
	private final Option<Boolean> disableUpdate = Option.boolWithDefault("rebel.disable_version_update_check",
			RebelConf.getBooleanOrDefault("rebel.disable_update", false));
	private final IOption<Boolean> updateChecksEnabled = new InvertedBooleanOption(disableUpdate);
	private final Option<Boolean> usageReportingEnabled = Option.boolWithDefault("rebel.usage_reporting", true);

	private final Option<File> logFile = Option.fileWithDefaultForceSave("rebel.log.file", getDefaultLogFile());
	private final Option<String> rebelLog = Option.stringWithDefault("rebel.log", "info");
	/**
	 * Stores the level as the rebel.log string. Reading maps it through
	 * LogLevel.fromPropertyValue, and writing stores the level's propertyValue.
	 */
	private final IOption<LogLevel> logLevel = new ComputedOption<LogLevel, String>(rebelLog) {
		@Override
		public LogLevel apply(String value) {
			return LogLevel.fromPropertyValue(value);
		}

		@Override
		public String unapply(LogLevel value) {
			return value.propertyValue;
		}
	};

	private final Option<Boolean> performanceLogging = Option.boolWithDefault("rebel.log.perf", false);
	private final Option<Integer> logThreadDumpingInterval = Option.intWithDefault("rebel.log.dump_stack_traces", 0);
	private final Option<Boolean> requestLogging = Option.boolWithDefault("rebel.log.request", false);

	/**
	 * Defaults to 1, PREFERRED_LICENSE_LICENSE_SERVER. As compile-time constants, the values
	 * declared below are usable here even though they come later.
	 */
	private final Option<Integer> preferredLicense = Option.intWithDefault("rebel.preferred.license", PREFERRED_LICENSE_LICENSE_SERVER);

	public static final int PREFERRED_LICENSE_FILE = 0;
	public static final int PREFERRED_LICENSE_LICENSE_SERVER = 1;
	private final Option<String> licenseServerEmail = Option.stringWithDefault("rebel.license.email", null);
	private final Option<String> licenseServerUrl = Option.stringWithDefault("rebel.license.url", null);
	private final Option<Integer> offlineLeaseDuration = Option.intWithDefault("rebel.ide.offline_lease_duration", 7);

	private final Option<String> autoEnableForProjects = Option.stringWithDefault("rebel.ide.autoenable_projects", null);
	private final Option<Boolean> restoreMissingRebelXml = Option.boolWithDefault("rebel.ide.restore_missing_rebel_xml", true);
	private final Option<Boolean> allowBuildInfo = Option.boolWithDefault("rebel.ide.build_info", true);
	private final Option<Boolean> passProxySettings = Option.boolWithDefault("rebel.ide.pass_proxy_settings", false);

	private JRebelConfiguration() {
		// Only these two options are set to write their defaults; the rest are not.
		preferredLicense.setWriteDefault(true);
		rebelLog.setWriteDefault(true);

		options = Arrays.asList(
				licenseFile, licenseServerUrl, preferredLicense, licenseServerEmail,
				avgRedeployTime,
				disableUpdate, usageReportingEnabled,
				logFile, rebelLog, performanceLogging, logThreadDumpingInterval, requestLogging,
				offlineLeaseDuration,
				autoEnableForProjects, restoreMissingRebelXml,
				allowBuildInfo, passProxySettings);

		//after all the options are defined
		for (Option<?> option : options) {
			// Listeners are attached before init runs, so they already exist during the first
			// load; scheduleSave ignores them while loading is true.
			option.addValueChangedListener(changedOption -> scheduleSave());
		}

		init();
	}

	public static File getUserHomeDir() {
		return RebelFileLayout.getPreferredMetaDataDir();
	}

	public static File getDefaultLogFile() {
		return new File(getUserHomeDir(), "jrebel.log");
	}

	public static JRebelConfiguration getDefault() {
		return Holder.instance;
	}

	public void setDisableScheduleSave(boolean flag) {
		disableScheduleSave = flag;
	}

	@Nullable
	public String getCustomProperty(String key) {
		// A JVM system property takes precedence over a custom property with the same key. The
		// loop has no break, so if a key appears twice the last match wins. The result is trimmed,
		// so " true " reads as "true"; null means neither source has the key.
		String value = System.getProperty(key);
		if (value == null) {
			synchronized (customProperties) {
				for (Property p : customProperties) {
					if (p.getKey().equals(key)) {
						value = p.getValue();
					}
				}
			}
		}
		if (value == null) {
			return null;
		} else {
			return value.trim();
		}
	}

	public void init() {
		loading = true;
		try {
			//let's reload rebel.jar properties
			RebelPropertyResolver freshProps = RebelConf.getPropertyResolver();
			// Reloading first makes the options reflect the file as it is on disk now, not an
			// earlier read.
			freshProps.load();
			//let's take jrebel.jar properties into account
			propsUpdated(freshProps.getFileProperties());
		} finally {
			loading = false;
		}

		log.debug("Current JRebel agent log level: " + logLevel.getValue());
	}

	/** Reads jrebel.properties again, e.g. after another program changed it. */
	public void reinit() {
		init();
	}

	@NotNull
	public File getConfigurationFile() {
		return new File(getUserHomeDir(), "jrebel.properties");
	}

	@NotNull
	public File getTempDirectory() {
		String systemTemp = System.getProperty("java.io.tmpdir");
		// Objects.toString returns systemTemp when the custom property is null, so rebel.temp.dir
		// overrides java.io.tmpdir only when it is set.
		String temp = Objects.toString(getCustomProperty("rebel.temp.dir"), systemTemp);
		log.debug("Using {} as temp dir", temp);
		return new File(temp);
	}

	public Option<Integer> avgRedeployTime() {
		return avgRedeployTime;
	}

	public IOption<Boolean> updateChecksEnabled() {
		return updateChecksEnabled;
	}

	public IOption<Boolean> usageReportingEnabled() {
		return usageReportingEnabled;
	}

	public IOption<Integer> preferredLicense() {
		return preferredLicense;
	}

	public Option<File> licenseFile() {
		return licenseFile;
	}

	public IOption<File> logFile() {
		return logFile;
	}

	public String getLogDir() {
		// File.getParent returns null when the log file path has no parent directory.
		return logFile.getValueOrDefault().getParent();
	}

	public Option<String> rebelLog() {
		return rebelLog;
	}

	public IOption<LogLevel> logLevel() {
		return logLevel;
	}

	public IOption<Boolean> performanceLogging() {
		return performanceLogging;
	}

	public Option<Integer> logThreadDumpingInterval() {
		return logThreadDumpingInterval;
	}

	public IOption<Boolean> requestLogging() {
		return requestLogging;
	}

	public Option<String> licenseServerEmail() {
		return licenseServerEmail;
	}

	public Option<String> licenseServerUrl() {
		return licenseServerUrl;
	}

	public Option<Integer> offlineLeaseDuration() {
		return offlineLeaseDuration;
	}

	public List<Property> getCustomProperties() {
		// Returns the live list, not a copy; callers that iterate it must synchronize on it.
		return customProperties;
	}

	public Option<String> autoEnableSavedForProjects() {
		return autoEnableForProjects;
	}

	public Option<Boolean> restoreMissingRebelXml() {
		return restoreMissingRebelXml;
	}

	public Option<Boolean> allowBuildInfo() {
		return allowBuildInfo;
	}

	public Option<Boolean> passProxySettings() {
		return passProxySettings;
	}

	/** Whether the agent's plugin is on: its rebel.PLUGIN_ID custom property, else its default. */
	public boolean isPluginEnabled(PluginInfo plugin) {
		String value = getCustomProperty("rebel." + plugin.getId());
		// Example: rebel.<id>=false turns the plugin off even if it is on by default. With no
		// property, the result is the negation of isDisabledByDefault.
		return value == null ? !plugin.isDisabledByDefault() : Boolean.parseBoolean(value);
	}

	public void addCustomProperty(@NotNull String key, @NotNull String value) {
		synchronized (customProperties) {
			// An existing key is updated in place and the method returns without calling
			// scheduleSave itself. Only a new key is appended and followed by scheduleSave.
			for (Property customProperty : customProperties) {
				if (customProperty.getKey().equals(key)) {
					customProperty.setValue(value);
					return;
				}
			}
		}
		addNewCustomProperty(key, value);
		scheduleSave();
	}

	public void addProjectPathVariable(@NotNull String projectPathId, @NotNull File projectPath) {
		String projectPathVariable = "rebel.projectpath." + projectPathId;
		String projectAbsolutePath = projectPath.getAbsolutePath();
		synchronized (customProperties) {
			for (Property customProperty : customProperties) {
				if (customProperty.getKey().equals(projectPathVariable)) {
					// The value is set only when the absolute path differs from the stored one.
					if (!customProperty.getValue().equals(projectAbsolutePath)) customProperty.setValue(projectAbsolutePath);
					return;
				}
			}
		}
		addNewCustomProperty(projectPathVariable, projectAbsolutePath);
		scheduleSave();
	}

	private void addNewCustomProperty(@NotNull String key, @NotNull String value) {
		Property property = new Property(key, value);
		// Each custom property gets a listener, so later changes to its value schedule a save just
		// as option changes do.
		property.addPropertyChangedListener(changedProperty -> scheduleSave());
		customProperties.add(property);
	}

	public void scheduleSave() {
		// Skipped while loading or after setDisableScheduleSave(true); otherwise the adapter
		// performs the save asynchronously.
		if (!loading && !disableScheduleSave) JRebelClientAdapter.getInstance().asyncSaveConfiguration(this);
	}

	public void save() {
		try {
			//let's reload freshest properties
			RebelPropertyResolver freshProps = RebelConf.getPropertyResolver();
			freshProps.load();

			Properties ideProps = currentIdeProps();
			for (String key : ideProps.stringPropertyNames()) {
				String myPropValue = ideProps.getProperty(key);
				String basePropValue = lastKnownPropsInFile.getProperty(key);
				// Only keys whose value differs from the last-known file copy are written.
				// Example: the file had rebel.log=info, another program wrote debug, and this
				// object still holds info; nothing is written, and debug stays in the file.
				if (basePropValue == null || !basePropValue.equals(myPropValue)) freshProps.add(key, myPropValue);
			}
			// remove deleted ones
			for (String key : lastKnownPropsInFile.stringPropertyNames()) {
				// A key present at the last load but absent from the current values was removed
				// here, so it is removed from the file too.
				if (ideProps.getProperty(key) == null) {
					freshProps.remove(key);
				}
			}

			freshProps.store("Saved by JRebel IDE Plugin");
			// The stored properties become the new baseline and are loaded back into the options
			// and custom properties.
			propsUpdated(freshProps.getFileProperties());

		} catch (Exception e) {
			// Failures are logged and not rethrown, so callers cannot tell whether the save
			// succeeded.
			log.error("Updating properties failed with: " + e, e);
		}
	}

	/**
	 * @return Default IDE not-null properties
	 */
	private Properties currentIdeProps() {
		Properties saveProps = new Properties();
		for (Option<?> option : options) {
			// Options are written first and custom properties after them, so a custom property
			// with an option's key overrides that option in the result.
			option.saveIn(saveProps);
		}

		synchronized (customProperties) {
			if (customProperties.size() > 0) {
				for (Property prop : customProperties) {
					saveProps.setProperty(prop.getKey(), prop.getValue());
				}
			}
		}

		return saveProps;
	}

	private void propsUpdated(@NotNull Properties props) {
		// The baseline is copied before option keys are removed from props below, so it keeps
		// every key.
		lastKnownPropsInFile.clear();
		lastKnownPropsInFile.putAll(props);

		for (Option<?> option : options) {
			option.loadFrom(props);
			// Removing option keys leaves only the keys that become custom properties; this
			// modifies the Properties object passed in.
			props.remove(option.getName());
		}

		// Custom properties are rebuilt from scratch, so any not present in props are dropped.
		customProperties.clear();
		Enumeration<Object> keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// do NOT add property that version was loaded from
			if (!"rebel.properties.version".equals(key)) {
				addNewCustomProperty(key, props.getProperty(key));
			}
		}
	}
}
