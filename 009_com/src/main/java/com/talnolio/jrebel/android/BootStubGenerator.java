package com.talnolio.jrebel.android;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What ApkBuilder puts into the APK's own dex files: the agent (its jar, or for ART its dex) and the shell, the plain
 * Java classes of the base archive that must load before the agent.
 */
public final class BootStubGenerator {
  public static final Logger LOG = LoggerFactory.getLogger(BootStubGenerator.class);

  public final TempDirectory workDirs;
  public final VmType vmType;
  public final TempDirectory agentJar;
  public final Path extraDexJar;
  public final Dexer dexer;
  public final boolean deleteShellJar;

  public BootStubGenerator(TempDirectory workDirs, VmType vmType, TempDirectory agentJar, Path extraDexJar, Dexer dexer,
                           boolean deleteShellJar) {
    this.workDirs = workDirs;
    this.vmType = vmType;
    this.agentJar = agentJar;
    this.extraDexJar = extraDexJar;
    this.dexer = dexer;
    this.deleteShellJar = deleteShellJar;
  }

  /** Writes the class files of the base archive into the shell jar; false if it has none (an APK holds dex only). */
  public static boolean createShellJar(Path baseJar, Path shellJar) throws Exception {
    int count = 0;
    try (ZipFile in = new ZipFile(baseJar.toFile());
         ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(shellJar))) {
      for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = e.nextElement();
        if (entry.getName().endsWith(".class")) {
          out.putNextEntry(new ZipEntry(entry.getName()));
          try (InputStream data = in.getInputStream(entry)) {
            data.transferTo(out);
          }
          count++;
        }
      }
      if (count == 0) {
        out.putNextEntry(new ZipEntry("META-INF/"));
      }
    }
    LOG.debug("Shell classes: {}", count);
    return count > 0;
  }
}
