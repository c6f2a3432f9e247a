/*
 * Reflection helpers: one refuses every clone request by throwing, the other overwrites an enum
 * constant's stored ordinal.
 */
package com.talnolio.jrebel.android.runtime.reflect;

import java.lang.reflect.Field;

public final class ClassReflectionUtil {

	public static Object invokeObjectClone(Object self) throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Resolved once when the class loads. It is null when the runtime lacks or hides Enum's
	 * ordinal field, which turns copyOrdinalValue into a no-op.
	 */
	private static final Field ordinalField = findOrdinalField();

	private static Field findOrdinalField() {
		try {
			Field f = Enum.class.getDeclaredField("ordinal");
			f.setAccessible(true);
			return f;
		} catch (NoClassDefFoundError e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
	
	public static void copyOrdinalValue(Enum<?> current, Enum<?> enuma) {
		if (ordinalField == null) {
			return;
		}
		// Writes current's ordinal into enuma unless they already match; access errors are
		// ignored.
		if (current.ordinal() == enuma.ordinal()) {
			return;
		}
		try {
			ordinalField.setInt(enuma, current.ordinal());
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

}
