/*
 * Keeps the last configuration object reported for the ActiveAndroid cache. Whenever classes are
 * reloaded, it disposes the library's Cache and initializes it again with that object, through
 * reflection. The listener is registered when this class is first initialized. cacheDisposed
 * clears the configuration, so later reloads do nothing.
 */
package com.talnolio.jrebel.android.runtime.plugins;

import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadKind;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadListenerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveAndroidPlugin {

	private static final Logger logger = LoggerFactory.getLogger(ActiveAndroidPlugin.class);
	
	private static Object configuration = null;

	static {
		// reloaded model classes are scanned again
		ReloadListenerManager.addGenericListener(new Runnable() {
			public void run() {
				reinitializeCache();
			}
		}, ReloadKind.CLASSES);
	}
	
	public static void cacheInitialized(Object theConfiguration) {
		logger.debug("Collecting ActiveAndroid configuration object {}.", theConfiguration);
		ActiveAndroidPlugin.configuration = theConfiguration;
	}
	
	public static void cacheDisposed() {
		logger.debug("Disposing ActiveAndroid cache {}.", configuration);
		ActiveAndroidPlugin.configuration = null;
	}

	static void reinitializeCache() {
		// Reads the field once, so the null check and the reflective calls see the same object
		// even if cacheDisposed runs meanwhile.
		Object config = configuration;
		if (config == null) {
			return;
		}
		try {
			// Loaded through the configuration's own class loader. getMethod matches parameter
			// types exactly, so initialize must be declared with the configuration's runtime
			// class. Any failure is only logged.
			Class<?> cache = config.getClass().getClassLoader().loadClass("com.activeandroid.Cache");
			cache.getMethod("dispose").invoke(null);
			cache.getMethod("initialize", config.getClass()).invoke(null, config);
		} catch (Exception e) {
			logger.warn("Could not reinitialize ActiveAndroid cache", e);
		}
	}
	
}
