/*
 * Resolves the superclass through the class source of RuntimeOptions and, when its descriptor is
 * marked mutable, adds code at the start of methods that the superclass also declares. Only
 * methods that are not final, private, abstract or static are changed. The added code calls
 * SuperInvocationHandler.isSuperInvocation(): when that returns true, it calls the superclass
 * version with the same arguments and returns its result, and otherwise the original body runs.
 * When the superclass cannot be resolved, every method is left unchanged.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.SuperInvocationHandler;

import java.lang.reflect.Modifier;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds to overridable methods a branch that calls the superclass implementation directly
 * while a super invocation is in progress.
 */
public class SuperInvocationInterceptor extends ClassAdapter {

  private static final Logger logger = LoggerFactory.getLogger(SuperInvocationInterceptor.class);

  private final RuntimeOptions repository;
  private ClassDescriptor classInfo;
  private boolean needsSuperHook;

  public SuperInvocationInterceptor(ClassVisitor classVisitor, RuntimeOptions repository) {
    super(classVisitor);
    this.repository = repository;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    try {
      classInfo = repository.getClassSource().findClass(superName.replace('/', '.'));
      // If findClass throws, needsSuperHook keeps its default of false, so visitMethod never reads
      // the unset classInfo.
      needsSuperHook = classInfo.mutable;
    } catch (ClassNotFoundException e) {
      // superclass cannot be resolved, methods are left untouched
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {
    MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
    if (needsSuperHook && !Modifier.isFinal(access) && !Modifier.isPrivate(access) && !Modifier.isAbstract(access) && !Modifier.isStatic(access)) {
      // Methods that the superclass descriptor does not list under the same name and descriptor
      // get no branch.
      if (classInfo.findMethod(name, desc) == null) {
        return methodVisitor;
      } else {
        return new AdviceAdapter(Opcodes.ASM5, methodVisitor, access, name, desc) {
          private int stackSize = 0;

          @Override
          protected final void onMethodEnter() {
            // Holds ASM's packed size: the argument size including this, shifted left two bits and
            // ORed with the return size. For "(IJ)V" it is (1+1+2)<<2 | 0 = 16.
            stackSize = Type.getArgumentsAndReturnSizes(desc);
            GeneratorAdapter generatorAdapter = new GeneratorAdapter(mv, access, name, desc);
            // generate if condition
            Label label = new Label();
            generatorAdapter.visitMethodInsn(INVOKESTATIC, Type.getInternalName(SuperInvocationHandler.class), "isSuperInvocation", "()Z", false);
            // IFEQ jumps to the label when isSuperInvocation returns false, which skips the super
            // call.
            generatorAdapter.visitJumpInsn(IFEQ, label);
            // generate if true
            generatorAdapter.loadThis();
            generatorAdapter.loadArgs();
            generatorAdapter.visitMethodInsn(INVOKESPECIAL, classInfo.name, name, desc, false);
            generatorAdapter.returnValue();
            // generate if false branch
            generatorAdapter.visitLabel(label);
          }

          @Override
          public final void visitMaxs(int maxStack, int maxLocals) {
            // Both maxima are raised to at least the packed size, for example 16 for "(IJ)V".
            super.visitMaxs(Math.max(stackSize, maxStack), Math.max(stackSize, maxLocals));
          }
        };
      }
    }
    return methodVisitor;
  }
}
