/*
 * Tracks registered instances weakly and, after each class reload, clears every non-static Map
 * field declared on each instance's class.
 */
package com.talnolio.jrebel.android.runtime.plugins;

import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadKind;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.ReloadListenerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WirePlugin {

	private static final Logger logger = LoggerFactory.getLogger(WirePlugin.class);

	/**
	 * Used as a weak set: an entry disappears once its instance is otherwise unreachable. Both
	 * adding and clearing lock on the map.
	 */
	private static final WeakHashMap<Object, Boolean> wireInstances = new WeakHashMap<>();

	static {
		// a reloaded message class gets new adapters
		ReloadListenerManager.addGenericListener(new Runnable() {
			public void run() {
				clearAdapters();
			}
		}, ReloadKind.CLASSES);
	}

	public static void addWireInstance(Object wireInstance) {
		synchronized (wireInstances) {
			wireInstances.put(wireInstance, true);
		}
	}

	static void clearAdapters() {
		synchronized (wireInstances) {
			for (Object wire : wireInstances.keySet()) {
				// the instance's maps are its message, builder and enum adapter caches
				for (Field field : wire.getClass().getDeclaredFields()) {
					// Only fields declared on the runtime class itself are scanned, not inherited
					// ones. A null or unreadable map is logged, and the remaining fields are still
					// cleared.
					if (Map.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
						try {
							field.setAccessible(true);
							((Map<?, ?>) field.get(wire)).clear();
						} catch (Exception e) {
							logger.warn("Could not clear {} of {}", field.getName(), wire, e);
						}
					}
				}
				logger.debug("Cleared adapters of {}", wire);
			}
		}
	}

}
