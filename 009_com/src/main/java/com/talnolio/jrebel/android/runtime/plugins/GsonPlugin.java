/*
 * Remembers registered Gson instances and, after each class reload, empties each instance's
 * private typeTokenCache map so adapters are built again.
 */
package com.talnolio.jrebel.android.runtime.plugins;

import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadKind;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadListenerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonPlugin {

	private static final Logger logger = LoggerFactory.getLogger(GsonPlugin.class);
	
	/**
	 * Holds strong references, so registered instances stay reachable for the life of this class;
	 * registering the same instance twice keeps two entries.
	 */
	private static final List<Object> gsonInstances = new ArrayList<Object>();

	static {
		// a reloaded class gets new type adapters
		ReloadListenerManager.addGenericListener(new Runnable() {
			public void run() {
				clearTypeAdapters();
			}
		}, ReloadKind.CLASSES);
	}
	
	public static void addGsonInstance(Object gson) {
		gsonInstances.add(gson);
	}

	static void clearTypeAdapters() {
		for (Object gson : gsonInstances) {
			try {
				// Looks up the field only on the instance's runtime class. A failure for one
				// instance is logged and the loop goes on to the next.
				Field cache = gson.getClass().getDeclaredField("typeTokenCache");
				cache.setAccessible(true);
				((Map<?, ?>) cache.get(gson)).clear();
				logger.debug("Cleared type adapters of {}", gson);
			} catch (Exception e) {
				logger.warn("Could not clear type adapters of {}", gson, e);
			}
		}
	}
	
}
