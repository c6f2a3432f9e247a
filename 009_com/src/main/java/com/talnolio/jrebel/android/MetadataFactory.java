package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.ReloadMetadata;
import com.talnolio.jrebel.android.runtime.json.bundle.DiffClassInfo;
import com.talnolio.jrebel.android.runtime.json.bundle.InitClassInfo;

/**
 * Makes what a bundle tells the agent: the info of a first load or of a change, and the reload metadata
 * (the shared class tables of the reload state).
 */
public class MetadataFactory {
  private static final MetadataFactory DEFAULT = new MetadataFactory();

  public static MetadataFactory getDefault() {
    return DEFAULT;
  }

  public final ReloadMetadata createMetadata(RuntimeOptions options) {
    return ReloadMetadata.from(options.registry.sharedClassInfoHandler);
  }

  /** The info of the app's classes as they are now. */
  public final DiffClassInfo current() {
    return fill(new DiffClassInfo());
  }

  public final InitClassInfo initial() {
    return fill(new InitClassInfo());
  }

  private static <T extends DiffClassInfo> T fill(T info) {
    info.versionId = VersionIdGenerator.nextId();
    info.creationTime = System.currentTimeMillis();
    return info;
  }
}
