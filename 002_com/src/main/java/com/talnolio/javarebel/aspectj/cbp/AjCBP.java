/*
 * Rewrites AspectJ's load-time weaving entry class so that preProcess works with reloading.
 * Constructors gain a version report and a call that initializes JrWeavingAdaptorUtil early.
 * Inside preProcess, the weaver from getWeaver is routed through JrWeavingAdaptorUtil.fix, each
 * weaveClass call first clears old state through removeClass, and errors whose second argument
 * comes from the plugin's own package are dropped.
 */
package com.talnolio.javarebel.aspectj.cbp;

import com.talnolio.javarebel.aspectj.VersionDetector;

import org.aspectj.weaver.tools.JrWeavingAdaptorUtil;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AjCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use VersionStats, VersionDetector and
    // JrWeavingAdaptorUtil by simple name.
    cp.importPackage("org.zeroturnaround.javarebel.util");
    cp.importPackage(VersionDetector.class.getName());
    cp.importPackage(JrWeavingAdaptorUtil.class.getName());
    addMetricsHook(cp, ctClass);
    // Calling the empty static method forces JrWeavingAdaptorUtil's static initializer, which
    // builds its proxy class, to run during construction, and the info call likewise makes
    // MessageUtil load.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("JrWeavingAdaptorUtil.runClassInitializationEagerly();org.aspectj.bridge.MessageUtil.info(\"preload\");");
    CtMethod preProcessMethod= ctClass.getDeclaredMethod("preProcess");
    preProcessMethod.instrument(new ExprEditor() {
      // Inside replace, $0, $1 and $2 are the target and arguments of the matched call, not of
      // preProcess.
      public void edit(MethodCall m) throws CannotCompileException {
        // A null weaver skips fix, and a name such as com/example/Foo reaches removeClass as
        // com.example.Foo.
        if ("getWeaver".equals(m.getMethodName()))
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  if ($_ != null) {" +
            "    $_ = JrWeavingAdaptorUtil.fix($_, $1);" +
            "  }" +
            "}");
        else if ("weaveClass".equals(m.getMethodName()))
          m.replace(
            "{" +            
            "  JrWeavingAdaptorUtil.removeClass($0, $1.replace('/', '.'));" +
            "  $_ = $proceed($$);" +
            "}");
        else if ("error".equals(m.getMethodName()))
          m.replace(
            "{" +
            "  if (!$2.getClass().getName().startsWith(\"com.talnolio.javarebel\")) {" +
            "    $proceed($$);" +
            "  }" +
            "}");
      }
    });
    // leave AspectJ closure classes untouched
    preProcessMethod.insertBefore("if ($1 != null && $1.contains(\"$AjcClosure\"))" +
    		"  return $2;");
  }

  /**
   * Reports the major and minor AspectJ version, detected from the runtime class of the object
   * being constructed.
   */
  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      "new VersionStats(\"aspectj\", " +
      "  new MajorMinorOnlyFrameworkVersion(" +
      "    new VersionDetector(getClass())" +
      "  )" +
      ").report();"
    );
  }

}
