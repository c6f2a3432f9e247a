/*
 * Provides typed reads and writes on top of a raw byte store. Every getter fetches bytes through
 * getBytes, decodes them with PreferenceConverter and falls back to the default when decoding
 * gives null. Every write, remove included, becomes a one-step PreferencesTransaction passed to
 * run. run and clear check the shared isWritingEnabled flag, so disabling writing silently drops
 * writes and clears while reads keep working.
 */
package org.zeroturnaround.javarebel.preferences;

/** Support for transactional modification and deletion of preferences, writing can be optionally disabled.    
 */
public abstract class AbstractPreferences implements Preferences {
  /**
   * Declared volatile so a change made through setWritingEnabled on one thread is seen by writers
   * on other threads without locking; it starts enabled.
   */
  protected volatile boolean isWritingEnabled = true;
  
  public abstract byte[] getBytes(String key);
  
  public abstract PreferencesSnapshot snapshot();
  
  protected abstract void doClear();
  
  protected abstract void doRun(PreferencesTransaction op);
  
  public String get(String key) {
    return PreferenceConverter.decodeString(getBytes(key));
  }
  
  public String get(String key, String defaultValue) {
    String value = get(key);
    if (value != null) {
      return value;
    } else {
      return defaultValue;
    }
  }
  
  public long getLong(String key, long defaultValue) {
    Long value = PreferenceConverter.decodeLong(getBytes(key));
    if (value != null) {
      return value.longValue();
    } else {
      return defaultValue;
    }
  }
  
  public int getInt(String key, int defaultValue) {
    Integer value = PreferenceConverter.decodeInt(getBytes(key));
    if (value != null) {
      return value.intValue();
    } else {
      return defaultValue;
    }
  }
  
  /**
   * A non-null result, even an empty array, is returned as is; only null yields the default.
   */
  public byte[] getBytes(String key, byte[] defaultValue) {
    byte[] value = getBytes(key);
    if (value != null) {
      return value;
    } else {
      return defaultValue;
    }
  }
  
  /**
   * Returns the decoded Boolean as is, so the result is null whenever decodeBool yields null; the
   * overload below maps that case to a default.
   */
  public Boolean getBoolean(String key) {
    return PreferenceConverter.decodeBool(getBytes(key));
  }
  
  public boolean getBoolean(String key, boolean defaultValue) {
    Boolean value = PreferenceConverter.decodeBool(getBytes(key));
    if (value != null) {
      return value.booleanValue();
    } else {
      return defaultValue;
    }
  }

  /**
   * The checks run in order: a disabled store returns first, then an empty transaction is skipped.
   * From here doRun is reached only with a non-empty transaction while writing is enabled, and
   * neither skip signals the caller.
   */
  public void run(PreferencesTransaction op) {
    if (!isWritingEnabled) {
      // no op
      return;
    }
    if (op.isTransactionEmpty()) {
      return;
    }
    doRun(op);
  }
  
  public void put(String key, String value) {
    this.putBytes(key, PreferenceConverter.encodeString(value));
  }
  
  public void putInt(String key, int value) {
    this.putBytes(key, PreferenceConverter.encodeInt(value));
  }
  
  public void putLong(String key, long value) {
    this.putBytes(key, PreferenceConverter.encodeLong(value));
  }
  
  public void putBoolean(String key, boolean value) {
    this.putBytes(key, PreferenceConverter.encodeBool(value));
  }
  
  public void putBytes(String key, byte[] value) {
    this.run(new PreferencesTransaction().putBytes(key, value));
  }
  
  public void remove(String key) {
    this.run(new PreferencesTransaction().remove(key));
  }
  
  public void setWritingEnabled(boolean isEnabled) {
    isWritingEnabled = isEnabled;
  }
  
  public void clear() {
    if (isWritingEnabled) {
      this.doClear();
    }
  }
  
}
