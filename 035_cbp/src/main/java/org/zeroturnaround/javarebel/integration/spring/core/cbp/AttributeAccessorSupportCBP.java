/*
 * Rewrites a class's attribute-access methods so that each one runs inside a synchronized block on
 * the instance's attributes field. process scans the declared methods for eight names and hands
 * each match to patch. patch keeps the original body under a "__"-prefixed copy and replaces the
 * original body with a synchronized call to that copy, passing all arguments through.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Synchronizes the attribute access methods on the attributes map.
 */
public class AttributeAccessorSupportCBP extends
    CacheAwareJavassistClassBytecodeProcessor {

  private static Logger logger = LoggerFactory.getLogger("Spring");

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {

    // Names are matched exactly, so every declared overload that has one of these names is
    // patched, and a name the class does not declare is simply never matched.
    String[] names = new String[] { "setAttribute", "getAttribute",
        "removeAttribute", "hasAttribute", "attributeNames",
        "copyAttributesFrom", "equals", "hashCode" };

    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      for (int j = 0; j < names.length; j++) {
        if (names[j].equals(methods[i].getName())) patch(methods[i], ctClass);
      }
    }
  }

  private void patch(CtMethod method, CtClass ctClass)
      throws CannotCompileException {

    logger.trace("AttributeAccessorSupportCBP synchronizing: {}(..)",
        method.getName());

    final CtMethod newMethod = CtNewMethod.copy(method, "__"
        + method.getName(), ctClass, null);
    ctClass.addMethod(newMethod);

    // Void methods get no "return" keyword in the new body, and if the return type cannot be
    // resolved the body falls back to that void form.
    String returnStatement = "return";
    try {
      if (method.getReturnType() == CtClass.voidType) returnStatement = "";
    } catch (NotFoundException e) {
      returnStatement = "";
    }

    method.setBody("{" + "  synchronized (this.attributes) {" + "  "
        + returnStatement + "  " + newMethod.getName() + "($$);" + "  }}");
  }
}
