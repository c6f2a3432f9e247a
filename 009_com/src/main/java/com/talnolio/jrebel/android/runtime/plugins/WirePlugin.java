package com.talnolio.jrebel.android.runtime.plugins;

import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WirePlugin {

	private static final Logger logger = LoggerFactory.getLogger(WirePlugin.class);

	private static final WeakHashMap<Object, Boolean> wireInstances = new WeakHashMap<>();

	public static void addWireInstance(Object wireInstance) {
		synchronized (wireInstances) {
			wireInstances.put(wireInstance, true);
		}
	}

}
