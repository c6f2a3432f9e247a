/*
 * Opens a jar file once, when the object is built, and keeps its manifest. Afterwards the
 * Specification-Version main attribute can be read without reopening the jar.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class XRebel {

  public static final Log log = Log.getInstance(XRebel.class);

  private final File jarFile;
  private final Manifest manifest;

  public XRebel(@NotNull File jarFile) throws IOException {
    this.jarFile = jarFile;
    this.manifest = loadManifest(jarFile);
    log.debug("Bundled XRebel manifest: {}", manifest);
  }

  public File getJarFile() {
    return jarFile;
  }

  public String getSpecificationVersion() {
    return getAttribute(Attributes.Name.SPECIFICATION_VERSION);
  }

  /**
   * Returns the literal text "<null>" rather than null when the jar had no manifest, because
   * JarFile.getManifest returns null in that case.
   */
  private String getAttribute(Attributes.Name attribute) {
    if (manifest != null) {
      return manifest.getMainAttributes().getValue(attribute);
    }

    return "<null>";
  }

  private Manifest loadManifest(File file) throws IOException {
    // The try-with-resources closes the jar right after reading; the Manifest it returned stays
    // usable on its own.
    try (JarFile jar = new JarFile(file)) {
      return jar.getManifest();
    }
  }

}
