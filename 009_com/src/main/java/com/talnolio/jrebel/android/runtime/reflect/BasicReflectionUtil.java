/*
 * Assigns a static field by name, looked up only among the class's declared fields, and wraps any
 * failure in a RuntimeException.
 */
package com.talnolio.jrebel.android.runtime.reflect;

import java.lang.reflect.Field;

public class BasicReflectionUtil {

	public static void set(final Class<?> clazz, final String name, final Object value) {
		try {
			final Field field = clazz.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException("Could not set " + name + " to " + value + " for " + clazz, e);
		}
	}
	
}
