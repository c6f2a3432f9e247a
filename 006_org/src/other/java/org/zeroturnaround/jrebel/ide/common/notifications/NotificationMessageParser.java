/*
 * Turns a payload of "name=value" pairs joined by "&" into a NotificationMessage. parseParams
 * URL-decodes each pair as UTF-8, trims and lower-cases the name, and collects the pairs into
 * Properties. parseMessage then reads title, level, message, type and subtype from them, using
 * "JRebel" as the default title and "INFO" as the default level. Null or blank input, or input
 * with no usable pair, gives null.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.codec.net.URLCodec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

class NotificationMessageParser {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationMessageParser.class);
  private static final String MESSAGE = "message";
  private static final String LEVEL = "level";
  private static final String TYPE = "type";
  private static final String SUBTYPE = "subtype";

  private static final String TITLE = "title";

  @Nullable
  static NotificationMessage toIdeMessage(String input) {
    Properties params = parseParams(input);
    return parseMessage(params);
  }

  @Nullable
  private static NotificationMessage parseMessage(@NotNull Properties params) {
    // Without any parsed pair no message is built, even though title and level have defaults.
    if (params.isEmpty()) {
      return null;
    }
    String title = params.getProperty(TITLE, "JRebel");
    Level level = NotificationLevel.getById(params.getProperty(LEVEL, "INFO")).getNotificationLevel();
    String message = params.getProperty(MESSAGE);
    String type = params.getProperty(TYPE);
    String subType = params.getProperty(SUBTYPE);
    return new NotificationMessage(title, level, message, type, subType);
  }

  @NotNull
  private static Properties parseParams(@Nullable String input) {
    Properties properties = new Properties();
    // Null or whitespace-only input returns empty properties, which makes parseMessage return
    // null.
    if (input == null || input.trim().isEmpty()) {
      return properties;
    }
    String[] splitted = input.split("&");
    URLCodec codec = new URLCodec("UTF-8");
    for (String s : splitted) {
      try {
        // A pair without "=" is skipped; for "message=a=b" the value is only "a", because the text
        // after the second "=" is dropped.
        String[] split = s.split("=");
        if (split.length >= 2) {
          // Names are lower-cased, so "Level=WARN" still matches the "level" key.
          String propertyName = codec.decode(split[0]).trim().toLowerCase();
          String propertyValue = codec.decode(split[1]);
          properties.setProperty(propertyName, propertyValue);
        }
      }
      catch (Exception e) {
        // A pair that fails to decode is logged and skipped, and the remaining pairs are still
        // parsed.
        log.error(e);
      }
    }
    return properties;
  }

}
