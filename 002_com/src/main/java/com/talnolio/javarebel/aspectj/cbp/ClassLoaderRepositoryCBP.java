/*
 * Instruments the toURL method of AspectJ's class-loader repository so that each getResource call
 * inside it that returns null is logged at info level, naming the resource and the loader. Results
 * pass through unchanged, and versions without toURL are left unmodified.
 */
package com.talnolio.javarebel.aspectj.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassLoaderRepositoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected snippet name LoggerFactory and MiscUtil without
    // qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    try {
      CtMethod m= ctClass.getDeclaredMethod("toURL");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // $0 is the loader the call was made on and $1 the resource name, so the log line shows
          // which loader missed which resource.
          if ("getResource".equals(m.getMethodName()))
            m.replace(
              "$_ = $proceed($$);" +
              "if ($_ == null) {" +
              "   LoggerFactory.getLogger(\"AspectJ\").info(\"Didn't find: {} from cl: {}\", $1, MiscUtil.identityToString($0));" +
              "}");
        }
      });
    }
    catch (NotFoundException e) {
      // no toURL method in this version, ignore
    }
  }

}
