package com.talnolio.jrebel.android;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The JSON of the protocol between the service and the device agent.
 */
public class JsonCodec {

  private static final Gson gson = new Gson();

  public static String toJson(Object value) {
    return gson.toJson(value);
  }

  public static byte[] toBytes(Object value) {
    return toJson(value).getBytes(StandardCharsets.UTF_8);
  }

  public static <T> T fromJson(String json, Class<T> type) {
    return gson.fromJson(json, type);
  }

  public static <T> T fromJson(InputStream stream, Class<T> type) {
    return gson.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), type);
  }
}
