/*
 * Patches Liberty's BDAFactory so each non-extension bean deployment archive it creates gets a
 * rescanner. The rescanner is another BDAFactory built through an added private constructor, and
 * it implements JrWlpRescanner. One of two patches is chosen by whether LibertyScanningUtils
 * exists in the class pool. Every createBDA run is also bracketed by WlpUtil.enterScan and
 * exitScan with a fresh BdaClasspathManager.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.jrebel.core.weld.WlpUtil;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpRescanner;

public class BDAFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.cdi.impl.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.ibm.ws.cdi.interfaces");
    cp.importPackage("com.ibm.ws.cdi.internal.interfaces");
    cp.importPackage(BdaClasspathManager.class.getName());
    cp.importPackage(WlpUtil.class.getName());
    cp.importPackage(JrWlpBeanDeploymentArchive.class.getName());
    cp.importPackage(JrWlpRescanner.class.getName());

    ctClass.addInterface(cp.get(JrWlpRescanner.class.getName()));

    // An absent LibertyScanningUtils selects the archive-based variant, and a present one selects
    // the ContainerInfo-based one. getCachingPolicy keys the cache on this same class.
    if (cp.getOrNull("com.ibm.ws.cdi.impl.utils.LibertyScanningUtils") == null) {
      patchWlp8558orNewer(ctClass);
    } else {
      patchOlderWlp(ctClass);
    }

    // This runs after either variant, so its before and after code wraps the code those variants
    // added to createBDA.
    setClasspathManager(ctClass);
  }

  private void patchWlp8558orNewer(CtClass ctClass) throws CannotCompileException, NotFoundException {

    ctClass.addField(CtField.make("private JrWlpRescanner __archive = null;", ctClass));
    // Every rescanner built here checks changeable paths on its archive as soon as it is
    // constructed.
    ctClass.addConstructor(CtNewConstructor.make(
      "private BDAFactory(Object archive) {" +
      "  this.__archive = (JrWlpRescanner) archive;" +
      "  this.__archive.checkChangeablePaths();" +
      "}", ctClass));
    // The archive's result is copied into a new HashSet, so the returned set is separate from the
    // archive's own.
    ctClass.addMethod(CtNewMethod.make(
      "public Set jrRescan() {" +
      "  return new HashSet(__archive.jrRescan());" +
      "}", ctClass));

    // $_ is the archive that createBDA returns. The instanceof test keeps the cast in the
    // constructor from failing, and runtime extension archives get no rescanner.
    findCreateBDAMethod(ctClass).insertAfter(
      "if (archive.getType() != ArchiveType.RUNTIME_EXTENSION && archive instanceof JrWlpRescanner) {" +
      "  BDAFactory rescanner = new BDAFactory(archive);" +
      "  ((JrWlpBeanDeploymentArchive) $_).setRescanner(rescanner);" +
      "  if (WlpUtil.hasChangeablePaths()) {" +
      "    ((JrWlpBeanDeploymentArchive) $_).enableReloading();" +
      "  }" +
      "}");
  }

  private void patchOlderWlp(CtClass ctClass) throws CannotCompileException, NotFoundException {

    ctClass.addField(CtField.make("private com.ibm.ws.container.service.app.deploy.ContainerInfo __containerInfo;", ctClass));
    // This constructor keeps only the root ContainerInfo. Rescans then recompute the archive type
    // and container from it each time.
    ctClass.addConstructor(CtNewConstructor.make(
      "private BDAFactory(com.ibm.ws.container.service.app.deploy.ContainerInfo containerInfo) {" +
      "  this.__containerInfo = containerInfo;" +
      "}", ctClass));
    // The scan uses scanForAllClassNames(Type, Container), which LibertyScanningUtilsCBP extends
    // with WlpUtil.scanClasses results.
    ctClass.addMethod(CtNewMethod.make(
      "public Set jrRescan() {" +
      "  com.ibm.wsspi.adaptable.module.Container rootContainer = __containerInfo.getContainer();" +
      "  com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive$Type type = WebSphereBeanDeploymentArchive.Type.fromContainerInfo(__containerInfo);" +
      "  return new HashSet(com.ibm.ws.cdi.impl.utils.LibertyScanningUtils.scanForAllClassNames(type, rootContainer));" +
      "}", ctClass));

    // rootContainerInfo and isRuntimeExtension are read from createBDA's own scope, so that method
    // must have them.
    findCreateBDAMethod(ctClass).insertAfter(
      "com.ibm.wsspi.adaptable.module.Container rootContainer = rootContainerInfo.getContainer();" +
      "if (!isRuntimeExtension) {" +
      "  BDAFactory rescanner = new BDAFactory(rootContainerInfo);" +
      "  ((JrWlpBeanDeploymentArchive) $_).setRescanner(rescanner);" +
      "  if (WlpUtil.hasChangeablePaths()) {" +
      "    ((JrWlpBeanDeploymentArchive) $_).enableReloading();" +
      "  }" +
      "}");
  }

  private void setClasspathManager(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod createBDA = findCreateBDAMethod(ctClass);

    createBDA.insertBefore(
      "BdaClasspathManager bdaClasspathManager = new BdaClasspathManager();" +
      "WlpUtil.enterScan(bdaClasspathManager);");

    // The true flag runs exitScan as a finally block, so the scan state is left even when
    // createBDA throws.
    createBDA.insertAfter("WlpUtil.exitScan();", true);
  }

  /**
   * Of all createBDA overloads, the one with the most parameters is chosen. With overloads of 2
   * and 4 parameters, the 4-parameter one wins. On a tie, the first one seen stays, because the
   * count must be strictly greater. No overload at all gives a NotFoundException.
   */
  private CtMethod findCreateBDAMethod(CtClass ctClass) throws NotFoundException {
    CtMethod best = null;
    int bestCount = -1;
    for (CtMethod candidate : ctClass.getDeclaredMethods()) {
      int candidateCount = candidate.getParameterTypes().length;
      if ("createBDA".equals(candidate.getName()) && candidateCount > bestCount) {
        best = candidate;
        bestCount = candidateCount;
      }
    }
    if (best == null)
      throw new NotFoundException("method createBDA in " + ctClass.getName());
    return best;
  }

  /**
   * The cached bytecode depends on whether LibertyScanningUtils exists, since that decides which
   * patch is applied.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{"com.ibm.ws.cdi.impl.utils.LibertyScanningUtils"});
  }

}
