/*
 * Records writes and removals as a list of operations and replays them in call order on a copy of
 * a state map. A compare-and-set step that finds a different current value throws and aborts the
 * whole replay, so the caller's map stays unchanged. Builder methods return this so that calls can
 * be chained.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesTransaction {
  private static interface Operation {
    public void apply(Map<String, byte[]> state) throws TransactionAbortedException;
  }

  public static class TransactionAbortedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TransactionAbortedException(String key) {
      super("current value != expected: " + key);
    }
  }

  private final List<Operation> operationList = new ArrayList<Operation>();

  public Map<String, byte[]> apply(Map<String, byte[]> state) throws TransactionAbortedException {
    Map<String, byte[]> copy = new HashMap<String, byte[]>(state);
    
    for (Operation op: operationList)
      op.apply(copy);
    
    return copy;
  }

  /**
   * String values are encoded to bytes with PreferenceConverter before they are compared or
   * stored.
   */
  public PreferencesTransaction put(String key, String expectedOldValue, String newValue) {
    return putBytes(key, PreferenceConverter.encodeString(expectedOldValue), PreferenceConverter.encodeString(newValue));
  }

  public PreferencesTransaction put(String key, String newValue) {
    return putBytes(key, PreferenceConverter.encodeString(newValue));
  }

  public PreferencesTransaction putLong(String key, long newValue) {
    return putBytes(key, PreferenceConverter.encodeLong(newValue));
  }

  public PreferencesTransaction putInt(String key, int newValue) {
    return putBytes(key, PreferenceConverter.encodeInt(newValue));
  }

  public PreferencesTransaction putBool(String key, boolean newValue) {
    return putBytes(key, PreferenceConverter.encodeBool(newValue));
  }

  public PreferencesTransaction putBytes(final String key, final byte[] expectedOldValue, final byte[] newValue) {
    operationList.add(new Operation() {
      public void apply(Map<String, byte[]> state) throws TransactionAbortedException {
        // Arrays.equals compares contents and treats two nulls as equal, so a null expected value
        // matches only when the key is absent or mapped to null.
        if(!Arrays.equals(state.get(key), expectedOldValue))
          throw new TransactionAbortedException(key);
        state.put(key, newValue);
      }
    });
    return this;
  }

  public PreferencesTransaction putBytes(final String key, final byte[] newValue) {
    operationList.add(new Operation() {
      public void apply(Map<String, byte[]> state) {
        state.put(key, newValue);
      }
    });
    return this;
  }

  /**
   * Removing a key that is not present does nothing; it does not abort the transaction.
   */
  public PreferencesTransaction remove(final String key) {
    operationList.add(new Operation() {
      public void apply(Map<String, byte[]> state) {
        state.remove(key);
      }
    });
    return this;
  }

  /**
   * When this is true, apply returns an unchanged copy of the state.
   */
  public boolean isTransactionEmpty() {
    return operationList.isEmpty();
  }
}
