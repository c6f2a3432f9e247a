/*
 * Abstract map of named event property values, built through a builder. Instances and their Gson
 * adapter come from BaseMetricProperties.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EventProperties {
	EventProperties() {}
    
	public abstract Map<String, PropertyValue2> getProperties();
	
	public static Builder builder() {
		return new BaseMetricProperties.Builder();
	}
	
	public static abstract class Builder {
		/**
		 * LinkedHashMap keeps properties in insertion order; putting an existing key replaces its
		 * value and keeps the key's position.
		 */
		private final Map<String, PropertyValue2> properties = new LinkedHashMap<String, PropertyValue2>();
		
		public Builder() {
			// Hands the same map to the concrete builder, so values added later with putProperty
			// are visible when build runs.
			setProperties(properties);
		}
		
		abstract Builder setProperties(Map<String, PropertyValue2> properties);
		
		public abstract EventProperties build(); 
		
		public boolean hasProperty(String key) {
			return properties.containsKey(key);
		}
		
		public void putProperty(String key, PropertyValue2 value) {
			properties.put(key, value);
		}
		
		public void putAllProperties(Map<String, PropertyValue2> value) {
			properties.putAll(value);
		}
	}

	public static TypeAdapter<EventProperties> typeAdapter(Gson gson) {
		return new BaseMetricProperties.GsonTypeAdapter(gson);
	}
}
