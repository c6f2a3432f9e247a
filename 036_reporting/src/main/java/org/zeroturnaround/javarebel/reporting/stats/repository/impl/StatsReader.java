package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.zeroturnaround.javarebel.reporting.stats.repository.MalformedStatsFileException;

/**
 * Reads the statistics file (see {@link StatsWriter} for the layout). An empty file is empty statistics.
 */
class StatsReader {

  StatsHolder read(FileChannel channel) throws IOException {
    long size = channel.size();
    if (size > Integer.MAX_VALUE) {
      throw new MalformedStatsFileException("Statistics file too large: " + size);
    }
    ByteBuffer buffer = ByteBuffer.allocate((int) size);
    while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) >= 0) {
    }
    StatsHolder holder = new StatsHolder();
    holder.dayTable = new HashMap<Integer, DayHolder>();
    if (size == 0) {
      holder.commonData = new long[StatsWriter.COMMON_FIELDS];
      holder.stringTable = new String[0];
      holder.propertiesTable = new int[0][];
      return holder;
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.array()));
    try {
      if (in.readInt() != StatsWriter.MAGIC) {
        throw new MalformedStatsFileException("Not a statistics file");
      }
      holder.commonData = new long[StatsWriter.COMMON_FIELDS];
      int common = count(in, size);
      for (int i = 0; i < common; i++) {
        long value = in.readLong();
        if (i < holder.commonData.length) {
          holder.commonData[i] = value;
        }
      }
      holder.stringTable = new String[count(in, size)];
      for (int i = 0; i < holder.stringTable.length; i++) {
        holder.stringTable[i] = in.readUTF();
      }
      holder.propertiesTable = new int[count(in, size)][];
      for (int i = 0; i < holder.propertiesTable.length; i++) {
        int[] pairs = new int[count(in, size)];
        for (int j = 0; j < pairs.length; j++) {
          pairs[j] = in.readInt();
          if (pairs[j] < 0 || pairs[j] >= holder.stringTable.length) {
            throw new MalformedStatsFileException("Bad string index " + pairs[j]);
          }
        }
        holder.propertiesTable[i] = pairs;
      }
      int days = count(in, size);
      for (int i = 0; i < days; i++) {
        DayHolder day = new DayHolder(in.readInt());
        int fields = count(in, size);
        for (int j = 0; j < fields; j++) {
          long value = in.readLong();
          if (j < day.fieldData.length) {
            day.fieldData[j] = value;
          }
        }
        day.propertiesIndex = in.readInt();
        if (day.propertiesIndex >= holder.propertiesTable.length) {
          throw new MalformedStatsFileException("Bad properties index " + day.propertiesIndex);
        }
        holder.dayTable.put(day.id, day);
      }
      return holder;
    } catch (MalformedStatsFileException e) {
      throw e;
    } catch (IOException e) {
      throw new MalformedStatsFileException("Truncated statistics file: " + e);
    }
  }

  private static int count(DataInputStream in, long size) throws IOException {
    int count = in.readInt();
    if (count < 0 || count > size) {
      throw new MalformedStatsFileException("Bad count " + count);
    }
    return count;
  }
}
