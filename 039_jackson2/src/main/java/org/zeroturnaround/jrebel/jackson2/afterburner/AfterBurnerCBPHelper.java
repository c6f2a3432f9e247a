package org.zeroturnaround.jrebel.jackson2.afterburner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;

public class AfterBurnerCBPHelper {

  /** Makes an AfterBurner generator a JrAfterBurnerGenerator, with a hasBaseClassChanged field. */
  public static void implementJrAfterBurnerGenerator(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CBPs.process(cp, ctClass)
        .addInterface(JrAfterBurnerGenerator.class)
        .addField("private boolean hasBaseClassChanged;")
        .addMethod("public void setBaseClassChanged(boolean changed) { hasBaseClassChanged = changed; }")
        .addMethod("public boolean hasBaseClassChanged() { return hasBaseClassChanged; }");
  }
}
