package com.talnolio.javarebel.idea.plugin.activation;

import java.io.File;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Copies the JRebel jar into an IntelliJ-specific directory under the metadata dir.
 */
public class JRebelIntellij extends JRebel {

  public JRebelIntellij(File jarFile){
    super(jarFile);
  }

  /**
   * The jar copy goes to ".intellij_temp" under the user home dir reported by JRebelConfiguration.
   */
  public File getJRebelJarCopyDir() {
    return new File(JRebelConfiguration.getUserHomeDir(), ".intellij_temp");
  }
}
