/*
 * In _getMetadata, every putIfAbsent call is replaced by a null result without calling it, so
 * computed metadata is never stored. Classes without an sCached field are skipped.
 */
package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/** Disables caching of class metadata. */
public class ClassUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
      .skipIfNoField("sCached")
      .instrument("_getMetadata", new JavassistUtil.MethodCallReplaceEditor("putIfAbsent", "$_ = null;"));
  }
}
