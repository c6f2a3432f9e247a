/*
 * Starts a jar as a separate java -jar process, including the app configuration jar in the bin
 * directory, without waiting for it or reading its output.
 */
package com.talnolio.jrebel.conf.util;

import java.io.File;

public class JavaUtil {  
  private static final File APP_CONF_JAR = new File(RebelUtil.getBinDir(), "jrebel-app-config.jar");
  
  public static void execJar(File jar) throws Exception {
    if (!jar.isFile()) {    
      throw new IllegalArgumentException(jar + " does not exist");
    } else {
      Runtime.getRuntime().exec(new String[] {"java", "-jar", jar.getPath()});
    }
  }

  public static void runAppConfWizard() throws Exception {
    execJar(APP_CONF_JAR);
  }

}
