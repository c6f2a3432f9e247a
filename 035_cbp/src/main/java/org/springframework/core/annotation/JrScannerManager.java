package org.springframework.core.annotation;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * The directories that Spring's classpath scanning went through (registered by PathMatchingResourcePatternResolver
 * as patched by PathMatchingResourcePatternResolverCBP), and whether a rescan is going on: a rescan skips jars, which
 * don't change.
 */
public class JrScannerManager {

  private static final Set<File> scannedDirs = Collections.synchronizedSet(new LinkedHashSet<File>());

  public static void scannedDir(File dir) {
    scannedDirs.add(dir);
  }

  public static void scannedDirUrl(URL url) {
    if (ResourceUtils.isFileURL(url)) scannedDir(ResourceUtils.getFile(url));
  }

  public static void scannedPath(Path path) {
    scannedDir(path.toFile());
  }

  /** Rescans are started by the Spring beans plug-in, which this build lacks: none is going on. */
  public static boolean isScanning() {
    return false;
  }
}
