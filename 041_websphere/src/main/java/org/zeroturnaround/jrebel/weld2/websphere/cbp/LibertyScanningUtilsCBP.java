/*
 * Patches Liberty's LibertyScanningUtils so class-name scans and beans.xml lookups also see the
 * locations that WlpUtil finds through the container URLs. The container-and-path scan turns each
 * name it adds into dotted form. The type-and-container scan appends WlpUtil.scanClasses results.
 * The beans.xml search tries WlpUtil first.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.WlpUtil;

public class LibertyScanningUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(WlpUtil.class.getName());

    // Path separators become dots: "a/b/C" and "a\b\C" both give "a.b.C", and null stays null. The
    // argument must be a String, or the cast fails.
    ctClass.addMethod(CtMethod.make(
      "private static String toClassName(Object arg) {" +
      "  if (arg == null)" +
      "    return null;" +
      "  return ((String) arg).replace('\\\\', '.').replace('/', '.');" +
      "}", ctClass));

    // Every call named add in this overload has its argument converted first.
    ctClass.getDeclaredMethod("scanForAllClassNames",
        cp.get(new String[]{"com.ibm.wsspi.adaptable.module.Container", "java.lang.String"}))
           .instrument(
      new ExprEditor() {
        @Override public void edit(MethodCall m) throws CannotCompileException {
          if ("add".equals(m.getMethodName())) {
            m.replace("$_ = $proceed(toClassName($1));");
          }
        }
      });

    // Classes found by WlpUtil in the container's URLs are added to the returned set. A null
    // container is skipped.
    ctClass.getDeclaredMethod("scanForAllClassNames",
        cp.get(new String[]{"com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive$Type", "com.ibm.wsspi.adaptable.module.Container"}))
           .insertAfter(
      "if (container != null) " +
      " $_.addAll(WlpUtil.scanClasses(container.getURLs()));");

    //scanForBeansXml(Container moduleContainer, Type type, String pathString)
    ctClass.getDeclaredMethod("scanForBeansXml",
        cp.get(new String[]{"com.ibm.wsspi.adaptable.module.Container", "com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive$Type", String.class.getName()}))
           .insertBefore(
      "URL u = WlpUtil.findBeansXml(moduleContainer.getURLs(), type == com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive$Type.WEB_MODULE);" +
      "if (u != null)" +
      " return u;");
  }
}
