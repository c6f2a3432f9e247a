package org.zeroturnaround.zip.transform;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for zt-zip's ZipEntryTransformer: writes a changed entry in place of the one read.
 */
public interface ZipEntryTransformer {
  void transform(InputStream in, ZipEntry zipEntry, ZipOutputStream out) throws IOException;
}
