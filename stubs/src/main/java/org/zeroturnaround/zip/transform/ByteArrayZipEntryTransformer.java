package org.zeroturnaround.zip.transform;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for zt-zip's ByteArrayZipEntryTransformer: an entry transformed as a byte array.
 */
public abstract class ByteArrayZipEntryTransformer implements ZipEntryTransformer {

  protected abstract byte[] transform(ZipEntry zipEntry, byte[] input) throws IOException;

  public void transform(InputStream in, ZipEntry zipEntry, ZipOutputStream out) throws IOException {
    byte[] bytes = transform(zipEntry, in.readAllBytes());
    out.putNextEntry(new ZipEntry(zipEntry.getName()));
    out.write(bytes);
    out.closeEntry();
  }
}
