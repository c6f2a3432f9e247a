package com.talnolio.jrebel.android.runtime.plugins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveAndroidPlugin {

	private static final Logger logger = LoggerFactory.getLogger(ActiveAndroidPlugin.class);
	
	private static Object configuration = null;
	
	public static void cacheInitialized(Object theConfiguration) {
		logger.debug("Collecting ActiveAndroid configuration object {}.", theConfiguration);
		ActiveAndroidPlugin.configuration = theConfiguration;
	}
	
	public static void cacheDisposed() {
		logger.debug("Disposing ActiveAndroid cache {}.", configuration);
		ActiveAndroidPlugin.configuration = null;
	}
	
}
