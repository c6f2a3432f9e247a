/*
 * Stores JVM options in a file holding one argument per line. The constructor reads the file at
 * once into a StringListArgStore that uses short file names. Both apply and preview get the
 * changed list from that store's preview. apply then writes the list back to the file, and preview
 * joins it with the platform line separator.
 */
package org.zeroturnaround.common.args.store;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;

/**
 * A text-file based store keeping JVM arguments one per line.
 */
public class WASLibertyTextFileArgStore extends CompositeArgStore<List<String>> implements
    IPersistentArgStore, ITransientArgStore<String> {
  private final static ArgFormatter ARG_FORMATTER = ArgFormatter.SHORT_FILE_NAMES;
  private final File jvmOptionsFile;

  public WASLibertyTextFileArgStore(File jvmOptionsFile) {
    super(null);
    this.jvmOptionsFile = jvmOptionsFile;
    // A missing or unreadable file yields an empty list, so the store then starts with no
    // arguments.
    this.original = new StringListArgStore(readOptions(jvmOptionsFile), ARG_FORMATTER);
  }

  @Override
  public void apply(ArgChanges changes) {
    List<String> newArgs = original.preview(changes);
    writeOptions(jvmOptionsFile, newArgs);
  }

  @Override
  public String preview(ArgChanges changes) {
    List<String> newArgs = original.preview(changes);
    StringBuilder buf = new StringBuilder();
    String lineSep = System.getProperty("line.separator");
    for (String line : newArgs) {
      buf.append(line);
      buf.append(lineSep);
    }
    return buf.toString();
  }

  private static List<String> readOptions(File jvmOptionsFile) {
    BufferedReader reader = null;
    List<String> lines = new ArrayList<String>();
    try {
      reader = new BufferedReader(new FileReader(jvmOptionsFile));
      // readLine drops line terminators; writeOptions adds them back with newLine.
      String line = reader.readLine();
      while (line != null) {
        lines.add(line);
        line = reader.readLine();
      }
    } catch (FileNotFoundException e) {
      // ignore
    } catch (IOException e) {
      // ignore
    } finally {
      IOUtils.closeQuietly(reader);
    }
    return lines;
  }

  private static void writeOptions(File jvmOptionsFile, List<String> lines) {
    // An empty result deletes the file instead of writing an empty one; a failed delete is not
    // reported.
    if (lines.isEmpty()) {
      if (jvmOptionsFile.delete()) {
        // nothing to write - no file
      } else {
        // options file could not be deleted
      }
      return;
    }
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(jvmOptionsFile));
      for (String line : lines) {
        writer.write(line);
        writer.newLine();
      }
      writer.flush();
    } catch (IOException e) {
      // FileWriter has already truncated the file by this point, so a failure can leave it partly
      // written.
      throw new RuntimeException("Could not write JVM options file " + jvmOptionsFile, e);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }
}
