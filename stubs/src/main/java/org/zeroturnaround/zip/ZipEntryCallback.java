package org.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Stand-in for zt-zip's ZipEntryCallback (the maker's library, not fetched): called with each entry of a ZIP file.
 */
public interface ZipEntryCallback {
  void process(InputStream in, ZipEntry zipEntry) throws IOException;
}
