package org.zeroturnaround.jrebel.jackson2;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class Jackson2VersionUtil {

  /** AfterBurner 2.6 brought ClassName, and a generated class for every bean class. */
  public static boolean isJackson26OrNewer(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "com.fasterxml.jackson.module.afterburner.util.ClassName");
  }
}
