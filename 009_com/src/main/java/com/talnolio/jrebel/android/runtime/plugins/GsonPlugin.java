package com.talnolio.jrebel.android.runtime.plugins;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonPlugin {

	private static final Logger logger = LoggerFactory.getLogger(GsonPlugin.class);
	
	private static final List<Object> gsonInstances = new ArrayList<Object>();
	
	public static void addGsonInstance(Object gson) {
		gsonInstances.add(gson);
	}
	
}
