/*
 * Adds the JrArchiveClassStore interface to ArchiveClassStoreImpl. Its jrRescan hands the store's
 * class source to its annotation targets.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.websphere.JrAnnotationTargetsImpl_Targets;
import org.zeroturnaround.jrebel.weld2.websphere.JrArchiveClassStore;

public class ArchiveClassStoreImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage(JrAnnotationTargetsImpl_Targets.class.getName());

    ctClass.addInterface(cp.get(JrArchiveClassStore.class.getName()));

    // The cast requires the annotation targets to implement JrAnnotationTargetsImpl_Targets;
    // otherwise a ClassCastException is thrown.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() {" +
      "  ((JrAnnotationTargetsImpl_Targets) getAnnotationTargets()).jrRescan(getClassSource());" +
      "}", ctClass));

  }

}
