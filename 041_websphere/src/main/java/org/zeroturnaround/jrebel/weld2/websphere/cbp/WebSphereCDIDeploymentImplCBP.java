/*
 * Patches a CDI deployment class so that archives marked rescannable count as CDI enabled. It also
 * adds isReallyCDIEnabled, which reports whether any application archive actually contributes
 * beans. Inside hasBeans(Collection), each call to a method named hasBeans is replaced by true.
 * Inside isCDIEnabled(Collection), calls to isCDIEnabled return true for rescannable archives and
 * run normally otherwise. Each edit is skipped when its method is not declared, and the injected
 * source adapts to whichever server classes and methods are found.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld2.websphere.JrWebSphereCDIDeployment;

public class WebSphereCDIDeploymentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    cp.importPackage("com.ibm.ws.cdi.impl.weld");
    cp.importPackage("com.ibm.ws.cdi.interfaces");
    cp.importPackage("com.ibm.ws.cdi.internal.interfaces");

    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage(JrBeanDeploymentArchive.class.getName());

    implementIsReallyCDIEnabled(cp, ctClass);

    // Inside hasBeans(Collection), every nested hasBeans call is treated as true
    CtMethod hasBeans = JavassistUtil.getDeclaredMethod(ctClass, "hasBeans", new Class[]{ Collection.class });
    if (hasBeans != null) {
      hasBeans.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // The match is by name only, so every call named hasBeans in the method body is replaced
          // whatever its receiver. The replaced call is never made.
          if ("hasBeans".equals(m.getMethodName()))
            m.replace("$_ = true;");
        }
      });
    }

    // Inside isCDIEnabled(Collection), rescannable archives are always reported as CDI enabled
    CtMethod isCDIEnabled = JavassistUtil.getDeclaredMethod(ctClass, "isCDIEnabled", new Class[]{ Collection.class });
    if (isCDIEnabled != null) {
      isCDIEnabled.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // $1 is the call's first argument, cast to JrBeanDeploymentArchive. When that archive is
          // not rescannable, $proceed($$) makes the original call with its original arguments.
          if ("isCDIEnabled".equals(m.getMethodName()))
            m.replace("if (((JrBeanDeploymentArchive)$1).jrIsRescannable()) {" +
                "  $_ = true;" +
                "} else {" +
                "  $_ = $proceed($$);" +
                "}");
        }
      });
    }
  }

  private void implementIsReallyCDIEnabled(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Tries the impl package first and then the internal-interfaces package; cp.get throws
    // NotFoundException if neither class exists.
    CtClass bda = cp.getOrNull("com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive");
    if (bda == null)
      bda = cp.get("com.ibm.ws.cdi.internal.interfaces.WebSphereBeanDeploymentArchive");
    // Picks whichever child-archive accessor this server's archive class declares.
    String getBDAs = JavassistUtil.hasDeclaredMethod(bda, "getWebSphereBeanDeploymentArchives")
      ? "bda.getWebSphereBeanDeploymentArchives()"
      : "bda.getLibertyBeanDeploymentArchives()";

    // When neither package has an ArchiveType class, the Type enum nested in the archive class is
    // used instead.
    String isRuntimeExtension = (cp.getOrNull("com.ibm.ws.cdi.interfaces.ArchiveType") == null && cp.getOrNull("com.ibm.ws.cdi.internal.interfaces.ArchiveType") == null)
      ? "(bda.getType() == WebSphereBeanDeploymentArchive.Type.RUNTIME_EXTENSION)"
      : "(bda.getType() == ArchiveType.RUNTIME_EXTENSION)";

    // When isExtension is not declared, the extension test becomes the constant false.
    String isExtension = JavassistUtil.hasDeclaredMethod(bda, "isExtension")
      ? "bda.isExtension()"
      : "false";

    ctClass.addInterface(cp.get(JrWebSphereCDIDeployment.class.getName()));
    // Performs a depth-first walk over the archives. visited.add returns false for an id already
    // seen, so each archive is checked once and cycles terminate. A runtime extension is skipped
    // together with its children. For example, if archive A has no beans but its child B does, the
    // result is true through the recursive call on A's children.
    ctClass.addMethod(CtMethod.make("" +
        "private static boolean isReallyCDIEnabled(Set visited, Collection bdas) {" +
        "  for (Iterator it = bdas.iterator(); it.hasNext();) {" +
        "    WebSphereBeanDeploymentArchive bda = (WebSphereBeanDeploymentArchive) it.next();" +
        "    if (visited.add(bda.getId()) && !" + isRuntimeExtension + ") {" +
        "      if (bda.hasBeans() || " + isExtension + " || isReallyCDIEnabled(visited, " + getBDAs + "))" +
        "        return true;" +
        "    }" +
        "  }" +
        "  return false;" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("" +
        "public boolean isReallyCDIEnabled() {" +
        "  return isReallyCDIEnabled(new HashSet(), getApplicationBDAs());" +
        "}", ctClass));
  }

  /**
   * Processing results are never cached, so the probes above run again each time the class is
   * processed.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }
}
