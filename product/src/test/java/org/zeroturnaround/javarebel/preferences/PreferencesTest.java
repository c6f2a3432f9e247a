package org.zeroturnaround.javarebel.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

class PreferencesTest {

  @TempDir
  File home;

  @Test
  void typedValuesSnapshotsAndTransactions() {
    Preferences prefs = PreferencesFactory.getInstance(home);
    prefs.put("s", "text");
    prefs.putInt("i", 42);
    prefs.putLong("l", 1L << 40);
    prefs.putBoolean("b", true);
    prefs.putBytes("bytes", new byte[] {1, 2});
    PreferencesSnapshot snapshot = prefs.snapshot();
    prefs.remove("s");

    assertNull(prefs.get("s"));
    assertEquals("text", snapshot.get("s"));
    assertEquals(42, prefs.getInt("i", 0));
    assertEquals(1L << 40, prefs.getLong("l", 0));
    assertTrue(prefs.getBoolean("b", false));
    assertArrayEquals(new byte[] {1, 2}, prefs.getBytes("bytes"));
    assertEquals(List.of("b", "bytes", "i", "l"), prefs.keys().stream().sorted().toList());
    assertEquals(7, prefs.getInt("s", 7)); // missing: the default

    prefs.run(new PreferencesTransaction().put("i", "42", "43"));
    assertEquals(43, prefs.getInt("i", 0));
    assertThrows(PreferencesTransaction.TransactionAbortedException.class,
        () -> prefs.run(new PreferencesTransaction().put("x", "y").put("s", "expected", "new")));
    assertFalse(prefs.containsKey("x")); // nothing of an aborted transaction is written
  }

  @Test
  void twoWritersOfOneStoreKeepEachOthersKeys() {
    Preferences first = new FileStorePreferences(home);
    Preferences second = new FileStorePreferences(home);
    first.put("a", "1");
    second.put("b", "2");
    first.put("c", "3");
    assertEquals("2", first.get("b"));
    assertEquals(List.of("a", "b", "c"), new FileStorePreferences(home).keys().stream().sorted().toList());
  }

  @Test
  void aMissingOrUnreadableStoreStartsEmpty() throws Exception {
    assertTrue(new FileStorePreferences(home).keys().isEmpty());

    Files.write(new File(home, "jrebel.prefs").toPath(), "not a preferences store".getBytes());
    Preferences prefs = new FileStorePreferences(home);
    assertTrue(prefs.keys().isEmpty());
    prefs.put("k", "v");
    assertEquals("v", new FileStorePreferences(home).get("k"));
  }

  @Test
  void wrapperHandsOutTypedPreferences() {
    LongPreference pref = PreferencesWrapper.getInstance().getLongPref("test.first-install." + System.nanoTime(), 5L);
    assertFalse(pref.isPresent());
    assertEquals(5L, pref.getValue());
    pref.setValue(1234L);
    assertTrue(pref.isPresent());
    assertEquals(1234L, pref.getValue());
  }
}
