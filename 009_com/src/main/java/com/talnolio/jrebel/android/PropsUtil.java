package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

import java.util.Arrays;

/**
 * Puts a metrics property only when it has a value.
 */
public final class PropsUtil {

    public static void put(Props props, String name, Object value) {
        if (value != null) {
            props.put(name, value instanceof Object[] ? Arrays.toString((Object[]) value) : value instanceof Enum ? value.toString() : value);
        }
    }
}
