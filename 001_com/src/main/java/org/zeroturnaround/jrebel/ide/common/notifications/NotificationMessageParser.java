/*
 * Turns flattened request parameters into a NotificationMessage, or into null when every value is
 * the empty string. A missing or empty title or level falls back to a fixed default, while
 * message, type and subtype fall back to null.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to parse notification from HTTP request parameters
 * to {@link NotificationMessage} object
 */
class NotificationMessageParser {

    private static final String MESSAGE = "message";
    private static final String LEVEL = "level";
    private static final String TYPE = "type";
    private static final String SUBTYPE = "subtype";
    private static final String TITLE = "title";

    @Nullable
    static NotificationMessage toIdeMessage(@NotNull Map<String, String> params) {

        // check if all parts are empty - then no message is needed.
        if (containsOnlyEmptyValues(params)) {
            return null;
        }

        final String title = getNonEmptyOrDefault(params, TITLE, "JRebel");
        // The level string, "INFO" when it is absent or empty, is looked up by id in
        // NotificationLevel and mapped to a Level.
        final Level level = NotificationLevel.getById(getNonEmptyOrDefault(params, LEVEL, "INFO")).getNotificationLevel();
        final String message = getNonEmptyOrDefault(params, MESSAGE, null);
        final String type = getNonEmptyOrDefault(params, TYPE, null);
        final String subType = getNonEmptyOrDefault(params, SUBTYPE, null);

        return new NotificationMessage(title, level, message, type, subType);
    }

    private static boolean containsOnlyEmptyValues(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!"".equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the stored value unless the key is absent or maps to "". For example, {title=""}
     * gives the default and {title="x"} gives "x".
     */
    private static String getNonEmptyOrDefault(Map<String, String> params, String key, String defaultValue) {
        if (params.containsKey(key)) {
            String value = params.get(key);
            if (!"".equals(value)) {
                return value;
            }
        }

        return defaultValue;
    }
}
