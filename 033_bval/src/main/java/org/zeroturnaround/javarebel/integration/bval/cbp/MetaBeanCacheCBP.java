package org.zeroturnaround.javarebel.integration.bval.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Evicts the MetaBeans of reloaded classes (MetaBeanCacheHelper) before each lookup; adds removeFromCache where
 * BVal lacks it.
 */
public class MetaBeanCacheCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.DirectProcessor processor = CBPs.process(cp, ctClass)
        .skipIfNoField("cacheById")
        .importPackage("org.apache.bval.model")
        .addField("private transient org.apache.bval.MetaBeanCacheHelper jrHelper;")
        .insertAfterLeafCtors("jrHelper = new org.apache.bval.MetaBeanCacheHelper(this);")
        .insertBefore("findForId", "if (jrHelper != null) jrHelper.removeDirtyClasses();")
        .insertBefore("findForClass", "if (jrHelper != null) jrHelper.removeDirtyClasses();");
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "removeFromCache")) {
      processor.addMethod("public void removeFromCache(MetaBean metaBean) {"
          + "  cacheById.remove(metaBean.getId());"
          + "  cacheByClass.remove(metaBean.getBeanClass());"
          + "}");
    }
  }
}
