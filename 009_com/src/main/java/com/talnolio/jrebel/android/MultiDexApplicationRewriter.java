package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Makes an application class that extends MultiDexApplication extend android.app.Application: the app's classes
 * are installed by JRebel for Android, so MultiDex.install must not run over them again.
 */
public class MultiDexApplicationRewriter extends ClassVisitor {

  static final String APPLICATION = "android/app/Application";

  private static final String[] MULTIDEX_APPLICATIONS = {
      "android/support/multidex/MultiDexApplication", "androidx/multidex/MultiDexApplication"};

  private String multiDexApplication;

  public MultiDexApplicationRewriter(ClassVisitor cv) {
    super(Opcodes.ASM5, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    for (String application : MULTIDEX_APPLICATIONS) {
      if (application.equals(superName)) {
        multiDexApplication = superName;
        superName = APPLICATION;
      }
    }
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (multiDexApplication == null || mv == null) {
      return mv;
    }
    return new MethodVisitor(Opcodes.ASM5, mv) {
      @Override
      public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        super.visitMethodInsn(opcode, multiDexApplication.equals(owner) ? APPLICATION : owner, name, desc, itf);
      }
    };
  }
}
