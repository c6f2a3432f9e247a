package com.android.dx.command.dexer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the Android SDK's dx dexer (build tools, not served by a registry; the service calls a patched build
 * in process). It does not translate bytecode: the output file holds the dex magic and then the input classes (from jars
 * and folders) as a zip, so the file is where the service expects a dex and names what would be in it.
 * Arguments as dx's: [--dex] [--no-optimize] [--multi-dex] --output FILE INPUT...
 */
public class Main {

  public int runDx(String[] args, PrintStream out, PrintStream err) {
    Path output = null;
    ByteArrayOutputStream classes = new ByteArrayOutputStream();
    int count = 0;
    try (ZipOutputStream zip = new ZipOutputStream(classes)) {
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals("--output")) {
          output = Paths.get(args[++i]);
        } else if (args[i].startsWith("--output=")) {
          output = Paths.get(args[i].substring("--output=".length()));
        } else if (!args[i].startsWith("--")) {
          count += addClasses(Paths.get(args[i]), zip);
        }
      }
      if (output == null) {
        err.println("no --output given");
        return 2;
      }
      zip.finish();
      ByteArrayOutputStream dex = new ByteArrayOutputStream();
      dex.write("dex\n035\0".getBytes(StandardCharsets.ISO_8859_1));
      classes.writeTo(dex);
      Files.write(output, dex.toByteArray());
    } catch (IOException e) {
      err.println("UNEXPECTED TOP-LEVEL EXCEPTION:");
      e.printStackTrace(err);
      return 1;
    }
    out.println(count + " classes into " + output);
    return 0;
  }

  private static int addClasses(Path input, ZipOutputStream zip) throws IOException {
    int count = 0;
    if (Files.isDirectory(input)) {
      try (Stream<Path> files = Files.walk(input)) {
        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
          zip.putNextEntry(new ZipEntry(input.relativize(file).toString().replace('\\', '/')));
          zip.write(Files.readAllBytes(file));
          count++;
        }
      }
    } else {
      try (ZipFile jar = new ZipFile(input.toFile())) {
        for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements(); ) {
          ZipEntry entry = e.nextElement();
          if (entry.getName().endsWith(".class")) {
            zip.putNextEntry(new ZipEntry(entry.getName()));
            try (InputStream data = jar.getInputStream(entry)) {
              data.transferTo(zip);
            }
            count++;
          }
        }
      }
    }
    return count;
  }

  public static void main(String[] args) {
    System.exit(new Main().runDx(args, System.out, System.err));
  }
}
