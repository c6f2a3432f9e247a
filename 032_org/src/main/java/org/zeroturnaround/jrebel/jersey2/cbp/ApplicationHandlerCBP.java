package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The application handler that a reload (Jersey2Reloader) shuts down hands the same application object on to the new
 * one: it doesn't call the application's @PreDestroy then, only when the container stops.
 */
public class ApplicationHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("onShutdown").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // injectionManager (ServiceLocator before 2.26).preDestroy(application), not the finalizer's preDestroy()
        if ("preDestroy".equals(m.getMethodName()) && m.getSignature().equals("(Ljava/lang/Object;)V")) {
          m.replace("if (!org.zeroturnaround.javarebel.integration.util.MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {"
              + "  $proceed($$);"
              + "}");
        }
      }
    });
  }
}
