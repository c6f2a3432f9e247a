/*
 * Stores up to ten integer settings by id, with three bitmasks recording which ids are present and
 * two persistence flags for each id. Ids 1, 5 and 7 have readers with fallbacks, and merge copies
 * another instance's present entries over this one.
 */
package com.talnolio.jrebel.android.studio;

import java.util.Arrays;

public final class Settings {

  private final int[] values = new int[10];

  // One bit per setting id: flag 1, value present, flag 2
  private int persistFlags;
  private int presentFlags;
  private int persistValueFlags;

  void clear() {
    this.persistFlags = 0;
    this.persistValueFlags = 0;
    this.presentFlags = 0;
    Arrays.fill(values, 0);
  }

  Settings set(int id, int persistFlags, int value) {
    // Ids of 10 or more are ignored without error, so set(12, 0, 5) changes nothing.
    if (id >= values.length) {
      return this;
    }

    // Bit 1 of persistFlags maps to isPersisted and bit 2 to isPersistValue; for example, set(5,
    // 3, 100) sets bit 32 in all three masks, and flagsAt(5) then returns 3.
    int bit = 1 << id;
    this.presentFlags |= bit;
    if ((persistFlags & 1) != 0) {
      this.persistFlags |= bit;
    } else {
      this.persistFlags &= ~bit;
    }
    if ((persistFlags & 2) != 0) {
      this.persistValueFlags |= bit;
    } else {
      this.persistValueFlags &= ~bit;
    }

    this.values[id] = value;
    return this;
  }

  boolean isSet(int id) {
    int bit = 1 << id;
    return (presentFlags & bit) != 0;
  }

  int valueAt(int id) {
    return values[id];
  }

  int flagsAt(int id) {
    int result = 0;
    if (isPersistValue(id)) {
      result |= 2;
    }
    if (isPersisted(id)) {
      result |= 1;
    }
    return result;
  }

  int size() {
    return Integer.bitCount(presentFlags);
  }

  int pushValue() {
    return ((presentFlags & (1 << 1)) != 0) ? values[1] : -1;
  }

  int maxFrameSizeOr(int defaultValue) {
    return ((presentFlags & (1 << 5)) != 0) ? values[5] : defaultValue;
  }

  int windowSizeOr(int defaultValue) {
    return ((presentFlags & (1 << 7)) != 0) ? values[7] : defaultValue;
  }

  boolean isPersisted(int id) {
    int bit = 1 << id;
    return (persistFlags & bit) != 0;
  }

  boolean isPersistValue(int settingsFlags) {
    int bit = 1 << settingsFlags;
    return (persistValueFlags & bit) != 0;
  }

  void merge(Settings other) {
    // Entries absent from other keep their current value and flags; present ones overwrite both.
    for (int i = 0; i < 10; i++) {
      if (!other.isSet(i)) {
        continue;
      }
      set(i, other.flagsAt(i), other.valueAt(i));
    }
  }
}
