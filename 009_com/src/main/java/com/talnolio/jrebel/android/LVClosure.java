/*
 * Zip entry callback that counts shared library (.so) entries in the builder's event log and,
 * among them, those matching the builder's native library filter.
 */
package com.talnolio.jrebel.android;

import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.zeroturnaround.zip.ZipEntryCallback;

public final class LVClosure implements ZipEntryCallback {

  private ApkBuilder builder;

  public LVClosure(ApkBuilder builder) {
    this.builder = builder;
  }

  @Override
  public final void process(InputStream in, ZipEntry entry) {
    if (entry.getName().endsWith(".so")) {
      builder.options.soCount += 1;
      if (builder.nativeLibFilter.matches(entry.getName())) {
        builder.options.nativeLibCount += 1;
      }
    }
  }
}
