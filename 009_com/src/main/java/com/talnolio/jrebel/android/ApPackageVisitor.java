/*
 * Scans the entries of a zip source and handles only those whose name ends in .ap_. Each such
 * entry's file is opened as a nested zip, and every resource inside it goes to the supplied
 * visitor. All other entries are skipped.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.transform.app.input.ZipClassPath;

import java.nio.file.attribute.FileTime;
import java.util.zip.ZipFile;

public final class ApPackageVisitor extends VisitingClassPath {

  private EntryVisitor visitor;

  public ApPackageVisitor(ZipSource source, EntryVisitor visitor) {
    super(source);
    this.visitor = visitor;
  }

  @Override
  protected final void visitEntry(final Resource entry) {
    try {
      if (entry.getName().endsWith(".ap_")) {
        // A fixed epoch time is passed for the nested class path rather than any time taken from
        // the entry.
        FileTime time = FileTime.fromMillis(0);
        try (ZipFile reader = BundleWriter.openZipFile(entry.getPath());
            ZipClassPath classPath = new ZipClassPath(reader, time)) {
          classPath.forEachResource(visitor);
        }
      }
    } catch (Throwable thrown) {
      // visitEntry declares no checked exceptions, so any failure, checked or not, escapes
      // unchanged through sneakyThrow.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
