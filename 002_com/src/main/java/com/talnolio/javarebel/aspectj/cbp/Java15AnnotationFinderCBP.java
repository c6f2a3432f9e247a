/*
 * Times Java15AnnotationFinder.getAnnotations(Member). The original body is instrumented, copied
 * into __getAnnotations, and the original method is rewritten to call the copy inside a stop watch
 * taken from a logger field added to the class. When no method has that signature, only the logger
 * field is added.
 */
package com.talnolio.javarebel.aspectj.cbp;

import java.lang.reflect.Member;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class Java15AnnotationFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Added before the lookup so the injected body can reference jrLogger, which means it is
    // present even when the method is not found.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"AspectJ\");", ctClass));
    try {
      final CtMethod m= ctClass.getDeclaredMethod("getAnnotations", cp.get(new String[] { Member.class.getName() }));
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Nested getAnnotations calls on a null receiver are skipped, so the result stays null
          // instead of throwing.
          if ("getAnnotations".equals(m.getMethodName()))
            m.replace(
                  "{" +
                  "  if ($0 != null)" +
                  "    $_ = $proceed($$);" +
                  "}"
          );
        }
      });
      // The copy is taken after instrumentation, so __getAnnotations keeps the null guards, and
      // setBody then replaces only the original method.
      CtMethod copyMethod= CtNewMethod.copy(m, "__getAnnotations", ctClass, null);
      ctClass.addMethod(copyMethod);
      m.setBody(
        "{" +
        "  StopWatch sw = jrLogger.createStopWatch(\"Java15AnnotationFinder#getAnnotations\");" +
        "  try {" +
        "    return __getAnnotations($1);" +
        "  }" +
        "  finally {" +
        "    sw.stop();" +
        "  }" +
        "}");
    }
    catch (NotFoundException e) {
      // ignore
    }
  }

}
