/*
 * Supplies a Gson adapter factory that handles LicenseType itself and hands all other types to
 * GsonEnumFactory. LicenseType is written as its constant name and read back case-insensitively.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.LicenseType;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

public abstract class LicenseTypeAdapterFactory implements TypeAdapterFactory {
	private static final TypeAdapter<LicenseType> ENUM_ADAPTER = new TypeAdapter<LicenseType>() {
		@Override
		public void write(JsonWriter out, LicenseType value) throws IOException {
			// Writes the exact constant name; a null value would throw here.
			out.value(value.name());
		}

		@Override
		public LicenseType read(JsonReader in) throws IOException {
			// Upper-casing with Locale.US avoids locale-specific case rules, such as the Turkish
			// dotless i. Text that matches no constant makes valueOf throw
			// IllegalArgumentException.
			return LicenseType.valueOf(in.nextString().toUpperCase(Locale.US));
		}
	};

	public static TypeAdapterFactory createFactory() {
		final TypeAdapterFactory delegate = new GsonEnumFactory();
		return new TypeAdapterFactory() {

			@Override
			public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
				// Matches only the exact LicenseType class; every other type token goes to the
				// delegate.
				if (type.getType().equals(LicenseType.class)) {
					return getEnumAdapter();
				} else {
					return delegate.create(gson, type);
				}
			}
		};
	}

	/**
	 * Returns the raw type so one adapter instance can be returned from the generic create method.
	 */
	static TypeAdapter getEnumAdapter() {
		return ENUM_ADAPTER;
	}
}
