/*
 * For type factories with a _typeCache field, adds ClassEventListener, registers each instance
 * through WeakUtil.weak from the leaf constructors, and clears _typeCache on every class event,
 * whatever the event type or class. priority reports PRIORITY_DEFAULT. Classes without the field
 * are left unchanged.
 */
package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TypeFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
      .skipIfNoField("_typeCache")
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("org.zeroturnaround.javarebel.integration.util")
      .addInterface(ClassEventListener.class)
      .insertAfterLeafCtors("{"
        + "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));"
        + "}")
      .addMethod("public void onClassEvent(int eventType, Class klass) {"
        + "  _typeCache.clear();"
        + "}")
      .addMethod("public int priority() {"
        + "  return PRIORITY_DEFAULT;"
        + "}");
  }
}
