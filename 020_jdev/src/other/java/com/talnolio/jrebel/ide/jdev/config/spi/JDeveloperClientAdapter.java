/*
 * Provides JDeveloper's JRebel client adapter. init installs it as the shared
 * JRebelClientAdapter.instance. getClientSettings builds a new anonymous settings object on each
 * call. That object reports the IDE identity and versions, the configured JRebel core type and
 * version, and the agent choice read from RebelIdePreferences. Lookups of the core type and core
 * version fall back to fixed values when they fail.
 */
package com.talnolio.jrebel.ide.jdev.config.spi;

import com.talnolio.http.JVMProxyProvider;
import com.talnolio.http.ProxyProvider;
import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;

import javax.ide.extension.Extension;

import oracle.ide.ExtensionRegistry;
import oracle.ide.Ide;
import oracle.ide.config.Preferences;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;

public class JDeveloperClientAdapter extends JRebelClientAdapter {

	private static final Log log = Log.getInstance(JDeveloperClientAdapter.class);

	public static void init() {
		// Replaces any adapter previously stored in the shared static field.
		JRebelClientAdapter.instance = new JDeveloperClientAdapter();
	}

	@Override
	public void asyncSaveConfiguration(JRebelConfiguration configuration) {
		configuration.save();
	}

	@Override
	public JRebelClientSettings getClientSettings() {
		return new JRebelClientSettings() {

			@Override
			public CoreType getCoreType() {
				try {
					// A Griffin core maps to JREBEL6 and any other core to LEGACY. If the lookup
					// throws, the error is logged and JREBEL6 is assumed.
					return ConfigurationUtil.getConfiguredJRebel().isGriffin() ? CoreType.JREBEL6 : CoreType.LEGACY;
				}
				catch (Exception e) {
					log.error("Failed to look up core type", e);
					return CoreType.JREBEL6;
				}
			}

			@Override
			public String getCoreVersion() {
				try {
					return ConfigurationUtil.getConfiguredJRebel().getVersionString();
				}
				catch (Exception e) {
					// On failure the version is reported as the literal "Unknown" instead of
					// propagating the error.
					log.error("Failed to look up core version", e);
					return "Unknown";
				}
			}

			@Override
			public String getIdePluginVersion() {
				ExtensionRegistry extensionRegistry = ExtensionRegistry.getExtensionRegistry();
				Extension jrebelExtension = extensionRegistry.findExtension("com.talnolio.jrebel");
				// Reports "Unknown" when no extension is registered under this id.
				if (jrebelExtension == null) {
					return "Unknown";
				}
				String version = jrebelExtension.getVersion().toString();
				// A trailing .999 marks a snapshot build, so "7.1.999" becomes "7.1-SNAPSHOT". The
				// regex is anchored at the end, so only the final segment is replaced.
				if (version.endsWith(".999")) {
					version = version.replaceAll("\\.999$", "-SNAPSHOT");
				}
				return version;
			}

			@Override
			@NotNull
			public String getIdeName() {
				return "jdeveloper";
			}

			@Override
			public String getIdeProduct() {
				return Ide.getProductID();
			}

			@Override
			public String getIdePlatformVersion() {
				// The platform version is the same value as the IDE product version.
				return getIdeVersion();
			}

			@Override
			public ProxyProvider getProxyProvider() {
				return new JVMProxyProvider();
			}

			@Override
			public String getIdeVersion() {
				return Ide.getProductVersion();
			}

			@Override
			public Product getProduct() {
				return Product.JDEVELOPER;
			}

			@Override
			public JRebelClientSettings.AgentSelection getAgentSelection() {
				RebelIdePreferences prefs = ConfigurationUtil.getRebelIdePreferences();
				// Only OTHER maps to EXTERNAL. Every other stored selection, GRIFFIN included,
				// falls to the default branch and yields GRIFFIN.
				switch (prefs.getAgentSelection()) {
					case OTHER:
						return JRebelClientSettings.AgentSelection.EXTERNAL;
					default:
						return JRebelClientSettings.AgentSelection.GRIFFIN;
				}
			}

			@Override
			public String getExternalAgentPath() {
				RebelIdePreferences prefs = ConfigurationUtil.getRebelIdePreferences();
				// Returns the stored path as is; it is not checked to exist.
				return prefs.getExternalJRebelJarPath();
			}

			@Override
			@NotNull
			public JRebelClientSettings.SyncOnBuildState isRemoteSyncOnBuild() {
				return JRebelClientSettings.SyncOnBuildState.NOT_SUPPORTED;
			}

			@Override
			protected void switchJRebelClientToGriffinImpl() {
				Preferences preferences = Preferences.getPreferences();
				RebelIdePreferences rebelIdePreferences = RebelIdePreferences.getInstance(preferences);
				// Writes GRIFFIN into the RebelIdePreferences held in the IDE-wide Preferences.
				rebelIdePreferences.setAgentSelection(com.talnolio.jrebel.ide.jdev.preferences.AgentSelection.GRIFFIN);
			}
		};
	}
}
