/*
 * Makes an annotation-targets class rescannable on demand by adding a static logger field, an
 * interface and two methods through Javassist. jrRescan accepts an untyped class source and times
 * the work with a stopwatch. It then hands the source to doRescan, which clears the seed, external
 * and overall-scanner fields, sets the new root class source and calls ensureInternalResults.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.websphere.JrAnnotationTargetsImpl_Targets;

public class WASAnnotationTargetsImpl_TargetsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.ibm.wsspi.anno.classsource.ClassSourceAggregate");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addField(CtField.make(
        "private static final Logger jrLog = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    
    ctClass.addInterface(cp.get(JrAnnotationTargetsImpl_Targets.class.getName()));
    // The three cached fields are cleared before the new root source is set and before
    // ensureInternalResults runs, so the next results are built from the new source.
    ctClass.addMethod(CtNewMethod.make("" +
        "public void doRescan(ClassSourceAggregate classSource) {" +
        "  this.seedData = null;" +
        "  this.externalData = null;" +
        "  this.overallScanner = null;" +
        "  setRootClassSource(classSource);" +
        "  ensureInternalResults();" +
        "}", ctClass));
    // The parameter is Object, so callers need not see ClassSourceAggregate. Any exception,
    // including a failed cast, is logged instead of thrown, and the stopwatch stops in finally.
    ctClass.addMethod(CtMethod.make("" +
        "public void jrRescan(Object classSource) {" +
        "  StopWatch sw = jrLog.createStopWatch(\"WAS#rescanAnnotationTargets\");" +
        "  try {" +
        "    doRescan((ClassSourceAggregate) classSource);" +
        "  } catch (Exception e) {" +
        "    jrLog.error(\"Failed to rescan annotations from \" + classSource, e);" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "}", ctClass));
  }
}
