package com.talnolio.jrebel.conf.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonUtil {

  private static final Log log = LogFactory.getLog(JsonUtil.class);
  
  /**
   * Extracts a string value from json object for given fieldname.
   * 
   * The value is stored as a JSON array of byte values, which is joined
   * and decoded back into a string with the platform default charset.
   */
  public static String extractStringFromJsonObject(JSONObject jsonData, String fieldName) {
    // Throws ClassCastException if the field holds anything other than a JSON array.
    JSONArray jsonArray = (JSONArray) jsonData.get(fieldName);
    
    if (jsonArray == null) {
      return null;
    } else {
      return new String(jsonByteArrayToJavaByteArray(jsonArray));
    }
  }

  /**
   * Extracts a byte array from json object for given fieldname.
   */
  public static byte[] extractBytesFromJsonObject(JSONObject jsonData, String fieldName) {
    JSONArray array = (JSONArray) jsonData.get(fieldName);
    
    if (array == null) {
      return null;
    }
    
    return jsonByteArrayToJavaByteArray(array);
  }

  /**
   * Converts a JSON byte array into a Java byte array by parsing the
   * array's string form element by element. Elements that cannot be
   * parsed as a byte are left as 0.
   */
  public static byte[] jsonByteArrayToJavaByteArray(JSONArray jsonArray) {
    if (jsonArray == null) {
      return null;
    }
    
    // Works on the serialized text: "[72,105]" becomes "72,105" and then splits into the elements
    // "72" and "105".
    String arrayAsString = jsonArray.toString();
    
    if (arrayAsString == null) {
      return new byte[] {};
    }
    
    if (arrayAsString.startsWith("[")) {
      arrayAsString = arrayAsString.substring(1);
    }
    
    if (arrayAsString.endsWith("]")) {
      arrayAsString = arrayAsString.substring(0, arrayAsString.length()-1);
    }
    
    // An empty array leaves "", which splits into one element. The result is then a one-byte array
    // holding 0.
    String[] elems = arrayAsString.split(",");
    byte[] result = new byte[elems.length];
    
    for (int i = 0; i < elems.length; i++) {
      try {
        // Values outside -128..127, such as 200, fail to parse and stay 0.
        result[i] = Byte.parseByte(elems[i]);
      } catch (NumberFormatException e) {
        log.debug("Unable to parse JSON byte array. Invalid element " + elems[i]);
        log.debug("Input string was " + arrayAsString);
      }
    }
    
    return result;
  }

  
}
