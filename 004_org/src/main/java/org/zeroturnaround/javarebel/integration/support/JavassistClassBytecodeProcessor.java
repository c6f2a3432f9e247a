package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ByteArrayClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * A processor that patches a class with Javassist: the class pool sees the class being loaded, the classes of its
 * loader, and those of the agent.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    ClassPool cp = createClassPool(cl, classname, bytecode);
    try {
      return process(cp, cl, classname, bytecode);
    } catch (Exception e) {
      LoggerFactory.getLogger("Javassist").error("Processing " + classname + " with " + getClass().getName() + " failed", e);
      return bytecode;
    }
  }

  byte[] process(ClassPool cp, ClassLoader cl, String classname, byte[] bytecode) throws Exception {
    CtClass ctClass = cp.get(classname);
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }

  protected ClassPool createClassPool(ClassLoader cl, String classname, byte[] bytecode) {
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new ByteArrayClassPath(classname, bytecode));
    if (cl != null) {
      cp.appendClassPath(new LoaderClassPath(cl));
    }
    cp.appendClassPath(new LoaderClassPath(JavassistClassBytecodeProcessor.class.getClassLoader()));
    cp.appendSystemPath();
    return cp;
  }
}
