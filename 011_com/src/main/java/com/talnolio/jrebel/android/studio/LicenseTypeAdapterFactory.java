package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

public abstract class LicenseTypeAdapterFactory implements TypeAdapterFactory {
	private static final TypeAdapter<LicenseType2> ENUM_ADAPTER = new TypeAdapter<LicenseType2>() {
		@Override
		public void write(JsonWriter out, LicenseType2 value) throws IOException {
			out.value(value.name());
		}

		@Override
		public LicenseType2 read(JsonReader in) throws IOException {
			return LicenseType2.fromCode(in.nextString().toUpperCase(Locale.US));
		}
	};

	public static TypeAdapterFactory createFactory() {
		final TypeAdapterFactory delegate = new GsonEnumFactory();
		return new TypeAdapterFactory() {

			@Override
			public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
				if (type.getType().equals(LicenseType2.class)) {
					return getEnumAdapter();
				} else {
					return delegate.create(gson, type);
				}
			}
		};
	}

	static TypeAdapter getEnumAdapter() {
		return ENUM_ADAPTER;
	}
}
