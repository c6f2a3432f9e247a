/*
 * Contract for loading and saving one snapshot of IDE-wide configuration; saving can throw
 * IOException.
 */
package com.talnolio.jrebel.android.studio.properties;

import com.talnolio.jrebel.android.studio.ConfigSnapshot;

import java.io.IOException;

public interface GlobalIdeConfStorage {

  ConfigSnapshot load();

  void save(ConfigSnapshot snapshot) throws IOException;
}
