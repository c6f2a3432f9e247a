package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The listener that ResourceConfig's scans hand each class file. The reloader rescans before requests while the IDE
 * may still be writing class files: one that can't be read, or whose class can't be loaded yet, fails as an unreadable
 * file does (IOException), so that ResourceConfig warns and scans on instead of failing the request.
 */
public class AnnotationAcceptingListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod process = ctClass.getDeclaredMethod("process");
    process.addCatch("{ throw new java.io.IOException(String.valueOf($e), $e); }", cp.get("java.lang.RuntimeException"));
    process.addCatch("{ throw new java.io.IOException(String.valueOf($e), $e); }", cp.get("java.lang.LinkageError"));
  }
}
