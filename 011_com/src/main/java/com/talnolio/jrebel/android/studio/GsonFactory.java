/*
 * Builds a Gson whose deserializer for Map turns a JSON object into an insertion-ordered map.
 * Whole-number values in that map become Integer or Long instead of Double.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class GsonFactory {

  /**
   * Use a proper JsonDeserializer instead of the default one. Instead of parsing Double values, properly
   * parse Long and Integer. JSON doesn't have a way to distinguish between floating point and integer.
   */
  public static Gson createGson() {
    GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(Map.class, new JsonDeserializer<Object>() {
      @Override
      public Map<?, ?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return deserializeMap(json, typeOfT, context);
      }

      public Map<?, ?> deserializeMap(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // LinkedHashMap keeps the JSON key order. A JSON value that is not an object yields an
        // empty map rather than an error.
        Map<Object, Object> map = new LinkedHashMap<>();
        if (json.isJsonObject()) {
          for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), deserializeElement(entry.getValue(), context));
          }
        }
        return map;
      }
    });
    return builder.create();
  }

  private static Object deserializeValue(JsonElement value, JsonDeserializationContext context) {
    Object result = null;
    if (value.isJsonPrimitive()) {
      JsonPrimitive jsonPrimitive = value.getAsJsonPrimitive();
      // A number counts as whole when its text has no decimal point. For example, 42 becomes
      // Integer 42, 3000000000 exceeds the int range and becomes Long, and 2.5 falls through to
      // the context.
      if (jsonPrimitive.isNumber() && !jsonPrimitive.toString().contains(".")) {
        long longValue = jsonPrimitive.getAsLong();
        if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
          result = jsonPrimitive.getAsInt();
        } else {
          result = longValue;
        }
      }
    }
    // Everything not converted above is deserialized by the context as Object; this includes
    // strings, booleans, arrays, nested objects and JSON null. Values inside nested objects and
    // arrays therefore don't get the Integer/Long handling.
    if (result == null) {
      result = context.deserialize(value, Object.class);
    }
    return result;
  }

  static Object deserializeElement(JsonElement value, JsonDeserializationContext deserializationContext) {
    return deserializeValue(value, deserializationContext);
  }

}
