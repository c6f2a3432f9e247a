package org.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Stand-in for zt-zip's ZipEntrySource: an entry to write into a ZIP file, with its content.
 */
public interface ZipEntrySource {
  String getPath();

  ZipEntry getEntry();

  InputStream getInputStream() throws IOException;
}
