/*
 * Rewrites the classic WebSphere CDI archive so each instance builds a WebspherePathRemapper once
 * its constructors finish. getResource then tries the remapper first and wraps any hit in a
 * ResourceImpl. On a miss the original lookup runs.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.websphere.WebspherePathRemapper;

public class AbstractClassicCDIArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net.URL");
    cp.importPackage("com.ibm.ws.cdi.classic.ResourceImpl");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.Archive");
    cp.importPackage(WebspherePathRemapper.class.getName());

    // The field is final, so it must be assigned in every leaf constructor, which the inserts
    // below do.
    ctClass.addField(CtField.make("private final WebspherePathRemapper remapper;", ctClass));

    // With a wtpArchive field, the workspace resource and binary paths are used when that archive
    // is set, and archivePath otherwise. Without the field, the paths come from the archive
    // object.
    if (JavassistUtil.hasDeclaredField(ctClass, "wtpArchive")) {
      CBPs.process(cp, ctClass)
        .insertAfterLeafCtors("if (wtpArchive != null) {" +
                              "  remapper = new WebspherePathRemapper(this.wtpResourcesPath, this.wtpBinariesPath);" +
                              "} else {" +
                              "  remapper = new WebspherePathRemapper(this.archivePath);" +
                              "}");
    } else {
      CBPs.process(cp, ctClass)
        .insertAfterLeafCtors("remapper = new WebspherePathRemapper(" +
                              "    archive.getResourcesPath(), " +
                              "    archive.getBinariesPath());");
    }

    // $1 is the requested resource name.
    ctClass.getDeclaredMethod("getResource").insertBefore(
      "URL remapped = remapper.remap($1);" +
      "if (remapped != null) {" +
      "  return new ResourceImpl(remapped);" +
      "}");

    // clearArchive gets an empty body when it is declared, so calls to it do nothing.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "clearArchive")) {
      ctClass.getDeclaredMethod("clearArchive").setBody("{ }");
    }
  }
}
