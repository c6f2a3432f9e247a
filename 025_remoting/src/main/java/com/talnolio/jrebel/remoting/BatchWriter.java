package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Packs the actions of one batch upload into a zip: one entry a file, its metadata in the entry comment.
 */
class BatchWriter {

  static final int MAX_BATCH_SIZE = 10 * 1024 * 1024;

  final List<RebelAction> items = new ArrayList<RebelAction>();

  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final ZipOutputStream zip = new ZipOutputStream(bytes);
  private int size;

  boolean hasCapacityFor(byte[] data) {
    return items.isEmpty() || size + (data == null ? 0 : data.length) <= MAX_BATCH_SIZE;
  }

  void add(RebelAction action, byte[] data) throws IOException {
    zip.putNextEntry(action.writeMetadataAsEntry());
    if (data != null) {
      zip.write(data);
      size += data.length;
    }
    zip.closeEntry();
    items.add(action);
  }

  byte[] complete() throws IOException {
    zip.close();
    return bytes.toByteArray();
  }
}
