package com.talnolio.javarebel.idea.plugin.activation;

import java.io.File;

import org.zeroturnaround.jrebel.client.JRebel;

/**
 * Copies the JRebel jar into an IntelliJ-specific directory under the metadata dir.
 */
public class JRebelIntellij extends JRebel {

  public JRebelIntellij(File jarFile){
    super(jarFile);
  }

  @Override
  public File getJRebelJarCopyDir() {
    return new File(this.getMetadataDir(), ".intellij_temp");
  }
}
