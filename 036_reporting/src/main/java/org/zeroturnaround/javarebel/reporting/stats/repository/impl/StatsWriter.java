package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the statistics file at the channel's position: magic, common fields, string table, property tables
 * (pairs of string indexes), then each day (id, fields, index of its property table or -1). Counts precede each list.
 */
class StatsWriter {

  static final int MAGIC = 0x4A525354;
  static final int COMMON_FIELDS = 6;

  void write(FileChannel channel, StatsHolder stats) throws IOException {
    Map<String, Integer> strings = new LinkedHashMap<String, Integer>();
    List<int[]> tables = new ArrayList<int[]>();
    ByteArrayOutputStream dayBytes = new ByteArrayOutputStream();
    DataOutputStream days = new DataOutputStream(dayBytes);
    days.writeInt(stats.dayTable.size());
    for (DayHolder day : stats.dayTable.values()) {
      day.initProperties(stats);
      days.writeInt(day.id);
      days.writeInt(day.fieldData.length);
      for (long value : day.fieldData) {
        days.writeLong(value);
      }
      if (day.properties.isEmpty()) {
        days.writeInt(-1);
      } else {
        int[] pairs = new int[day.properties.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> e : day.properties.entrySet()) {
          pairs[i++] = index(strings, e.getKey());
          pairs[i++] = index(strings, e.getValue());
        }
        days.writeInt(tables.size());
        tables.add(pairs);
      }
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(MAGIC);
    out.writeInt(stats.commonData.length);
    for (long value : stats.commonData) {
      out.writeLong(value);
    }
    out.writeInt(strings.size());
    for (String s : strings.keySet()) {
      out.writeUTF(s);
    }
    out.writeInt(tables.size());
    for (int[] pairs : tables) {
      out.writeInt(pairs.length);
      for (int index : pairs) {
        out.writeInt(index);
      }
    }
    days.flush();
    dayBytes.writeTo(out);
    out.flush();
    ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
    while (buffer.hasRemaining()) {
      channel.write(buffer);
    }
  }

  private static int index(Map<String, Integer> strings, String s) {
    String key = s == null ? "" : s;
    Integer index = strings.get(key);
    if (index == null) {
      index = strings.size();
      strings.put(key, index);
    }
    return index;
  }
}
