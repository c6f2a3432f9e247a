/*
 * In _findAndAddDynamic, each isUnwrappingSerializer result is ANDed with a check that the
 * receiver is an UnwrappingBeanSerializer. The original call still runs first, and other
 * serializers that report true count as non-unwrapping there.
 */
package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UnwrappingBeanPropertyWriterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
      .skipIfNoMethod("_findAndAddDynamic")
      .importPackage("com.fasterxml.jackson.databind.ser.impl")
      .instrument("_findAndAddDynamic",
        CBPs.replaceMethodCall("isUnwrappingSerializer",
          "$_ = $proceed($$) && $0 instanceof UnwrappingBeanSerializer;"));
  }
}
