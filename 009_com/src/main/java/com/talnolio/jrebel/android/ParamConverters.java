/*
 * Maps target types to string parsers that turn query and header values into method arguments.
 * String passes through unchanged, and each boxed Boolean or numeric type is registered together
 * with its primitive so both parameter forms share one parser. supports lets setup code check a
 * type before convert is ever called.
 */
package com.talnolio.jrebel.android;

import java.util.HashMap;
import java.util.Map;

public final class ParamConverters {
    /**
     * Written only during static initialization, since register is private and called only there;
     * afterwards the map is only read.
     */
    private static final Map<Class<?>, ValueParser> converters = new HashMap<Class<?>, ValueParser>();

    static {
        // Added directly because String has no primitive counterpart.
        converters.put(String.class, new ValueParser() {
            @Override
            public Object parse(String rawValue) {
                return rawValue;
            }
        });

        register(Boolean.class, boolean.class, new ValueParser() {
            @Override
            public Object parse(String rawValue) {
                // Boolean.valueOf gives true only for "true" ignoring case; any other text, null
                // included, gives false.
                return Boolean.valueOf(rawValue);
            }
        });

        register(Long.class, long.class, new ValueParser() {
            @Override
            public Object parse(String rawValue) {
                // The numeric parsers throw NumberFormatException for text that is not a number of
                // their type.
                return Long.valueOf(rawValue);
            }
        });

        register(Integer.class, int.class, new ValueParser() {
            @Override
            public Object parse(String rawValue) {
                return Integer.valueOf(rawValue);
            }
        });

        register(Short.class, short.class, new ValueParser() {
            @Override
            public Object parse(String rawValue) {
                return Short.valueOf(rawValue);
            }
        });

        register(Byte.class, byte.class, new ValueParser() {
            @Override
            public Object parse(String rawValue) {
                // Range is -128..127, so e.g. "300" fails here even though it is a valid number.
                return Byte.valueOf(rawValue);
            }
        });

        register(Double.class, double.class, new ValueParser() {
            @Override
            public Object parse(String rawValue) {
                return Double.valueOf(rawValue);
            }
        });

        register(Float.class, float.class, new ValueParser() {
            @Override
            public Object parse(String rawValue) {
                return Float.valueOf(rawValue);
            }
        });
    }

    /**
     * Registers one parser under both keys; e.g. int.class and Integer.class both reach
     * Integer.valueOf, whose boxed result reflection unboxes for an int parameter.
     */
    private static void register(Class<?> wrapperClass, Class<?> primitiveClass, ValueParser parser) {
        converters.put(wrapperClass, parser);
        converters.put(primitiveClass, parser);
    }

    public static boolean supports(Class<?> clazz) {
        return converters.containsKey(clazz);
    }

    /**
     * Converts the string representation to a desired object.
     *
     * @param rawValue The string to convert.
     * @param clazz   Desired target class or primitive type.
     * @return Converted instance.
     */
    public static Object convert(String rawValue, Class<?> clazz) {
        // Precondition: clazz must be registered; for any other type get returns null and this
        // call throws NullPointerException.
        return converters.get(clazz).parse(rawValue);
    }

    static interface ValueParser {
        Object parse(String rawValue);
    }
}
