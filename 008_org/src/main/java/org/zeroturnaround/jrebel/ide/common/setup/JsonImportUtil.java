/*
 * Typed readers for optional JSON values: a missing key yields the given default or null, while a
 * value of the wrong type raises ImportException naming the key, the expected type, the actual
 * type and the value.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class JsonImportUtil {

    /**
     * Only a real Boolean is accepted, so a string "true" or a number 1 throws instead of being
     * coerced.
     */
    public static Boolean getBoolean(@NotNull JSONObject json, @NotNull String key, Boolean defaultValue) throws ImportException {
        Object o = json.opt(key);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof Boolean) {
            return (Boolean) o;
        }
        throw new ImportException(String.format("Failed to parse boolean with key %s - expected %s, was %s with value '%s'", key, Boolean.class, o.getClass(), o));
    }

    public static String getString(@NotNull JSONObject json, @NotNull String key) throws ImportException {
        Object o = json.opt(key);
        // A missing key makes o null, and the cast passes null through, so the method returns
        // null; numbers or booleans are never turned into text.
        if (o == null || o instanceof String) {
            return (String) o;
        }
        throw new ImportException(String.format("Failed to parse string with key %s - expected %s, was %s with value '%s'", key, String.class, o.getClass(), o));
    }
}
