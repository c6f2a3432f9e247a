/*
 * Instruments the CDI container's startup method so its validateBeans call runs only for
 * deployments that truly use CDI. The isCDIEnabled call in the same method records a flag that the
 * validateBeans call later reads.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.websphere.JrWebSphereCDIDeployment;

public class CDIContainerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.cdi.impl.weld");
    cp.importPackage("com.ibm.ws.cdi.interfaces");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(JrWebSphereCDIDeployment.class.getName());

    //falls back to applicationStarting when startInitialization is absent
    CtMethod applicationStarting;
    try {
      applicationStarting = ctClass.getDeclaredMethod("startInitialization");
    } catch (NotFoundException x) {
      applicationStarting = ctClass.getDeclaredMethod("applicationStarting");
    }

    // The local reallyCdi links the two replaced calls. It only works when isCDIEnabled is called
    // before validateBeans in this method.
    applicationStarting.addLocalVariable("reallyCdi", cp.get(boolean.class.getName()));

    applicationStarting.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();

        // The original result is still returned. The flag takes the deployment's own answer when
        // it implements JrWebSphereCDIDeployment, and the original result otherwise.
        if ("isCDIEnabled".equals(methodName)) {
          m.replace(
            "$_ = $proceed($$);" +
            "if ($0 instanceof JrWebSphereCDIDeployment) {" +
            "  reallyCdi = ((JrWebSphereCDIDeployment) $0).isReallyCDIEnabled();" +
            "} else {" +
            "  reallyCdi = $_;" +
            "}");
        }

        // When the flag is false, validateBeans is not invoked and the call's result is null.
        if ("validateBeans".equals(methodName)) {
          m.replace(
            "if (reallyCdi) {" +
            "  $_ = $proceed($$);" +
            "} else {" +
            "  $_ = null;" +
            "}");
        }
      }
    });
  }
}
