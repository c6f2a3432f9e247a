/*
 * Class visitor that passes a class through to the next visitor and checks once, in visit, whether
 * the class implements java.lang.reflect.InvocationHandler. If it does, its invoke method is
 * handed to a SelectorRewriteAdapter. visit must run before visitMethod, as ASM's call order
 * ensures, because visitMethod relies on the flag that visit sets.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ASM visitor that detects classes implementing java.lang.reflect.InvocationHandler and wraps
 * their invoke method.
 */
public class InvocationHandlerDetector extends ClassAdapter {

  private static final Logger log = LoggerFactory.getLogger(InvocationHandlerDetector.class);

  private final ClassRepository classLoader;

  /**
   * Set per visited class, so one instance serves one class at a time.
   */
  private boolean implementsInvocationHandler;

  public InvocationHandlerDetector(ClassVisitor cv, ClassRepository classLoader) {
    super(cv);
    this.classLoader = classLoader;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);

    implementsInvocationHandler = InterfaceChecker.implementsInterface(new ClassDescriptor(classLoader, name, superName, interfaces), "java/lang/reflect/InvocationHandler");

    if (implementsInvocationHandler) {
      log.debug("Found {}", name);
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // For an InvocationHandler wrap the invoke method.
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Only the exact invoke(Object, Method, Object[]) signature is wrapped; other methods named
    // invoke pass through unchanged.
    if (implementsInvocationHandler
        && name.equals("invoke")
        && desc.equals("(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;")) {
      mv = new SelectorRewriteAdapter(api, mv);
    }
    return mv;
  }

}
