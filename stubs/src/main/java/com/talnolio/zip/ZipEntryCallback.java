/*
 * Stand-in for the maker's zt-zip library (renamed com.talnolio.zip), which is not fetched: the callback that
 * ZipUtil.iterate hands each entry to.
 */
package com.talnolio.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public interface ZipEntryCallback {

  /** Called for each entry; in reads the entry's content (it must not be closed). */
  void process(InputStream in, ZipEntry zipEntry) throws IOException;
}
