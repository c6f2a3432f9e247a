/*
 * Adds the AspectJ version-report hook to the runtime Factory class, but only when the class pool
 * cannot see the weaver's Aj class. AjCBP adds the same report to Aj, so the check keeps Factory
 * from reporting as well when the weaver is present.
 */
package com.talnolio.javarebel.aspectj.cbp;

import com.talnolio.javarebel.aspectj.VersionDetector;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.util");
    cp.importPackage(VersionDetector.class.getName());
    addMetricsHook(cp, ctClass);
  }

  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // With Aj present, Factory is left unmodified apart from the imports.
    if (!isAspectJWeaver(cp))
      CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "new VersionStats(\"aspectj\", " +
        "  new MajorMinorOnlyFrameworkVersion(" +
        "    new VersionDetector(getClass())" +
        "  )" +
        ").report();"
      );
  }
  
  private boolean isAspectJWeaver(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "org.aspectj.weaver.loadtime.Aj");
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached bytecode is keyed on whether Aj is visible, so a class made with the hook is not
    // reused for a pool where it must be absent, or the reverse.
    return CachingPolicy.keyOnFlags(isAspectJWeaver(cp));
  }

}
