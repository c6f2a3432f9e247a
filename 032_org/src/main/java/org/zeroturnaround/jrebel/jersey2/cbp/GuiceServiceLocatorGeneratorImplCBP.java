package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * jersey2-guice: the generator hands the first application handler its root locator, and later ones a child locator
 * and injector of the root's Guice injector. A reload shuts the first handler's (the root) locator down first, so the
 * generator keeps the injector from its first call on.
 */
public class GuiceServiceLocatorGeneratorImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private Object jrInjector;", ctClass));
    CtMethod create = ctClass.getDeclaredMethod("create");
    create.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getService".equals(m.getMethodName())) {
          m.replace("if (jrInjector == null) {"
              + "  jrInjector = $proceed($$);"
              + "}"
              + "$_ = ($r) jrInjector;");
        }
      }
    });
    create.insertBefore("if (jrInjector == null) {"
        + "  jrInjector = root.getService(com.google.inject.Injector.class, new java.lang.annotation.Annotation[0]);"
        + "}");
  }
}
