package com.talnolio.jrebel.android;

import java.nio.file.Path;

/**
 * The SDK build tools the service runs for the app: dx from the build tools folder of the layout.
 */
public final class AppContext {
  private final Path buildToolsDir;

  public AppContext(Path buildToolsDir) {
    this.buildToolsDir = buildToolsDir;
  }

  public Path getDxPath() {
    return buildToolsDir.resolve("lib").resolve("dx.jar");
  }
}
