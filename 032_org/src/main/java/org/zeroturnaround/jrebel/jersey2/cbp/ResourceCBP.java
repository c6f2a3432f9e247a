package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The resource model: each class that Jersey models from its annotations (Resource.from/builder(Class)), sub-resources
 * that a locator returns included, is told to Jersey2Util, so that the reloader also follows those that the
 * configuration doesn't register.
 */
public class ResourceCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (("from".equals(method.getName()) || "builder".equals(method.getName()))
          && method.getParameterTypes().length > 0 && "java.lang.Class".equals(method.getParameterTypes()[0].getName())) {
        method.insertBefore("org.glassfish.jersey.server.Jersey2Util.onResourceModelled($1);");
      }
    }
  }
}
