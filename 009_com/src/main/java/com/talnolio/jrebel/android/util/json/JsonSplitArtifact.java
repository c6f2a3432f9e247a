/*
 * One split APK entry read from JSON. getPath resolves without a root, so a relative path throws
 * InvalidLayoutException; filters are returned as stored, possibly null.
 */
package com.talnolio.jrebel.android.util.json;

import com.talnolio.jrebel.android.ApkEntry;
import com.talnolio.jrebel.android.ApkFilter;

import java.nio.file.Path;
import java.util.List;

public class JsonSplitArtifact implements ApkEntry {
  public String path;
  public List<JsonSplitFilter> filters;

  @Override
  public Path getPath() {
    return JsonLayout.stringToPath(null, path);
  }

  @Override
  public List<? extends ApkFilter> getFilters() {
    return filters;
  }
}
