package com.talnolio.jrebel.android;

import java.nio.file.Path;

/**
 * A file the Uploader sends to the agent, with its label and the build id the agent keeps it under (none for resources).
 */
public class UploadItem {
  public final Path path;
  public final String label;
  public final String anonymous;

  public UploadItem(Path path, String label, String anonymous) {
    this.path = path;
    this.label = label;
    this.anonymous = anonymous;
  }
}
