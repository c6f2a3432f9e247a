/*
 * Abstract metrics event with a name, a type and properties. Creation and Gson serialisation both
 * go through MetricsEventValue.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

public abstract class Event2 {
	/**
	 * The package-private constructor keeps subclasses inside this package.
	 */
	Event2() {}

	public abstract String getName();

	public abstract EventType getType();

	public abstract EventProperties getProperties();

	public static Event2 create(String name, EventType type, EventProperties properties) {
		return new MetricsEventValue(name, type, properties);
	}

	public static TypeAdapter<Event2> typeAdapter(Gson gson) {
		return new MetricsEventValue.GsonTypeAdapter(gson);
	}
}
