package com.talnolio.jrebel.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dongliu.apk.parser.struct.StringPool;

/**
 * The string pool of a binary XML document being rewritten. The original strings keep their indices, so copied chunks
 * stay valid; new strings are appended. An attribute name gets the framework's resource id through the resource map.
 */
public final class StringPoolBuilder {
  /** Resource ids of the android: attributes that the manifest writer adds (android.R.attr). */
  static final Map<String, Long> ANDROID_ATTRIBUTES = new HashMap<>();

  static {
    ANDROID_ATTRIBUTES.put("theme", 0x01010000L);
    ANDROID_ATTRIBUTES.put("label", 0x01010001L);
    ANDROID_ATTRIBUTES.put("name", 0x01010003L);
    ANDROID_ATTRIBUTES.put("exported", 0x01010010L);
    ANDROID_ATTRIBUTES.put("targetPackage", 0x01010021L);
    ANDROID_ATTRIBUTES.put("value", 0x01010024L);
    ANDROID_ATTRIBUTES.put("largeHeap", 0x0101035aL);
  }

  public final List<StringRef> strings = new ArrayList<>();

  public void load(StringPool pool) {
    for (int i = 0; ; i++) {
      String value;
      try {
        value = pool.get(i);
      } catch (ArrayIndexOutOfBoundsException e) {
        return;
      }
      strings.add(new StringRef(i, value));
    }
  }

  public StringRef get(int index) {
    return strings.get(index);
  }

  /** A plain string (no resource id). */
  public StringRef intern(String value) {
    return find(value, 0L);
  }

  /** The name of an android: attribute, mapped to its resource id. */
  public StringRef attributeName(String name) {
    Long id = ANDROID_ATTRIBUTES.get(name);
    if (id == null) {
      throw new IllegalArgumentException("Unknown android attribute " + name);
    }
    return find(name, id);
  }

  private StringRef find(String value, long resourceId) {
    for (StringRef ref : strings) {
      if (ref.value.equals(value) && ref.resourceId == resourceId) {
        return ref;
      }
    }
    StringRef ref = new StringRef(strings.size(), value);
    ref.resourceId = resourceId;
    strings.add(ref);
    return ref;
  }
}
