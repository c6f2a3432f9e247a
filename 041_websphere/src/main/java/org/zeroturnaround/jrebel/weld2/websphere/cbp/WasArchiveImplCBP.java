/*
 * Extends a CDI archive class so that it implements the rescanner interface. It adds a logger, a
 * getJaxrsClasses that returns nothing, a checkChangeablePaths, and a jrRescan that runs
 * scanInternal and then returns getClassNames(). The way scanInternal rescans depends on the shape
 * of the class. When getRuntimeFactory is declared, scanInternal works through the archive's
 * registered class store. Otherwise it reaches a scanner context through the ecsModule field by
 * reflection.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.weld2.websphere.JrArchiveClassStore;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpRescanner;

public class WasArchiveImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short type names; a missing import makes
    // CtMethod.make fail with CannotCompileException.
    cp.importPackage("java.net");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("java.io");

    cp.importPackage("com.ibm.ws.anno.archive.ArchiveClassStore");
    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.wsspi.adaptable.module");
    cp.importPackage("com.ibm.wsspi.anno.targets");

    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.was");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.weld");

    cp.importPackage(JrArchiveClassStore.class.getName());
    cp.importPackage(MiscUtil.class.getName());

    ctClass.addInterface(cp.get(JrWlpRescanner.class.getName()));

    // A logger shared by all injected methods; a stopwatch is created from it and stopped in
    // finally.
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));

    // Returns the shared immutable empty set, so this archive type reports no JAX-RS classes.
    ctClass.addMethod(CtMethod.make("" +
        "public Set getJaxrsClasses() {" +
        "  return Collections.EMPTY_SET;" +
        "}", ctClass));

    // Logs the module and registers its class loader paths; failures are only logged
    ctClass.addMethod(CtNewMethod.make("" +
        "public void checkChangeablePaths() {" +
        "  String name = getDeployedModule() != null ? getDeployedModule().getModuleName() : toString();" +
        "  try {" +
        "    jrLogger.info(\"Check if Module {} has change able paths in {}\", name, getPath());" +
        "    WlpUtil.addPath(getClassLoader());" +
        "  } catch (Exception e) {" +
        "    jrLogger.error(\"Checking if module \" + name + \" has paths failed with: \" + e.getMessage(), e);" +
        "  }" +
        "}", ctClass));

    // jrRescan rescans the archive and returns its class names
    implementReScan(ctClass);
  }

  /**
   * Adds scanInternal in one of two forms, and then adds jrRescan, which calls it.
   */
  private void implementReScan(CtClass ctClass) throws CannotCompileException {
    // In this branch, doScanInternal releases the class store in finally even when jrRescan
    // throws. A store that is not a JrArchiveClassStore only produces a warning, and no rescan
    // happens.
    if (isWas9004OrNewer(ctClass)) {
      // Rescanning is delegated to the ArchiveClassStore implementation
      ctClass.addMethod(CtNewMethod.make("" +
          "private void doScanInternal() {" +
          "  ArchiveClassStore classStore = registerClassStore();" +
          "  try {" +
          "    if (classStore instanceof JrArchiveClassStore) {" +
          "      JrArchiveClassStore jrClassStore = (JrArchiveClassStore) classStore;" +
          "      jrClassStore.jrRescan();" +
          "    } else {" +
          "      jrLogger.warn(\"ArchiveClassStore implementation {} not instance of JrArchiveClassStore.\", MiscUtil.identityToString(classStore));" +
          "    }" +
          "  } finally {" +
          "    releaseClassStore();" +
          "  }" +
          "}", ctClass));

      // Times doScanInternal and stops the stopwatch even when the rescan throws.
      ctClass.addMethod(CtMethod.make("" +
          "private void scanInternal() {" +
          "  StopWatch sw = jrLogger.createStopWatch(\"CDIArchiveImpl#scanInternal\");" +
          "  try {" +
          "    doScanInternal();" +
          "  } finally {" +
          "    sw.stop();" +
          "  }" +
          "}", ctClass));
    } else {
      // Rescan through the scanner context of the ecsModule field, accessed reflectively
      ctClass.addMethod(CtMethod.make("" +
          "private void scanInternal() {" +
          "  StopWatch sw = jrLogger.createStopWatch(\"CDIArchiveImpl#scanInternal\");" +
          "  try {" +
          "    Object ecsModule = ReflectionUtil.getFieldValue(this, \"ecsModule\");" +
          "    Object scannerContext = ReflectionUtil.invoke(ecsModule, \"getScannerContext\");" +
          "    ReflectionUtil.invoke(scannerContext, \"scanInternal\");" +
          "  } finally {" +
          "    sw.stop();" +
          "  }" +
          "}", ctClass));
    }

    // Both branches above add a no-argument scanInternal, which this body calls. The class names
    // are read only after the rescan has finished.
    ctClass.addMethod(CtNewMethod.make("" +
        "public Set jrRescan() {" +
        "  scanInternal();" +
        "  return getClassNames();" +
        "}", ctClass));
  }
  /**
   * The check is based on shape alone: a declared getRuntimeFactory method selects the class-store
   * rescan path.
   */
  private boolean isWas9004OrNewer(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "getRuntimeFactory");
  }
}
