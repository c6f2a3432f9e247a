/*
 * Stand-in for the JRebel SDK's API: hands out the AgentLocator; the agent's jar is the jar that these API classes are
 * loaded from (the agent stand-in's jar).
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.security.CodeSource;

public class AgentLocatorFactory {

  private static final AgentLocator INSTANCE = new AgentLocator() {
    public File getRebelJarPath() {
      CodeSource source = AgentLocator.class.getProtectionDomain().getCodeSource();
      try {
        File file = source == null ? null : new File(source.getLocation().toURI());
        return file != null && file.isFile() ? file : null;
      } catch (Exception e) {
        return null;
      }
    }
  };

  public static AgentLocator getInstance() {
    return INSTANCE;
  }
}
