/*
 * A property value stored as a string together with a type tag. Typed factory methods convert
 * booleans, numbers and Joda dates with String.valueOf, and a Gson adapter comes from
 * PropertyValueImpl.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import org.joda.time.DateTime;

public abstract class PropertyValue2 {
	
	public abstract String getValue();
	
	public abstract ValueType getValueType();
	
	@Override
	public String toString() {
		// Example: ofInteger(5) prints as "5 (INT)".
		return getValue() + " ("+getValueType() + ")";
	}
	
	public static PropertyValue2 ofString(String value) {
		return new PropertyValueImpl(value, ValueType.STRING);
	}

	/**
	 * Example: ofBoolean(true) stores "true" tagged BOOLEAN.
	 */
	public static PropertyValue2 ofBoolean(Boolean value) {
		return new PropertyValueImpl(stringify(value), ValueType.BOOLEAN);
	}

	public static PropertyValue2 ofInteger(Integer value) {
		return new PropertyValueImpl(stringify(value), ValueType.INT);
	}

	public static PropertyValue2 ofLong(Long value) {
		return new PropertyValueImpl(stringify(value), ValueType.LONG);
	}

	public static PropertyValue2 ofDateTime(DateTime dateTime) {
		// The string form is whatever DateTime.toString produces, which is Joda's ISO-8601 format.
		return new PropertyValueImpl(stringify(dateTime), ValueType.JODA_DATE);
	}

	/**
	 * Keeps null as null, so an absent value is not turned into the text "null".
	 */
	private static String stringify(Object value) {
		if (value == null) {
			return null;
		}

		return String.valueOf(value);
	}

	enum ValueType {
		INT,
		LONG,
		BOOLEAN,
		STRING,
		JODA_DATE;
	}

	public static TypeAdapter<PropertyValue2> typeAdapter(Gson gson) {
		return new PropertyValueImpl.GsonTypeAdapter(gson);
	}
}
