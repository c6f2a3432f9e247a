/*
 * Decides once per class, in visit, whether the class is a fragment, either directly or by walking
 * its supertypes through the class repository. visitMethod wraps a matching onViewCreated(View,
 * Bundle) and records that it saw one, and visitEnd uses that record to add a forwarding override
 * only when none was visited. All of this state belongs to a single class, so an instance handles
 * one class in ASM's visit, visitMethod, visitEnd order.
 */
package com.talnolio.jrebel.android;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes onViewCreated() of Fragment subclasses call
 * RemoveStaleStateBeforeRestore.onViewCreated(view, savedInstanceState) first, adding an
 * overriding onViewCreated() that delegates to the super class where the class has none.
 */
public class FragmentViewCreatedPatcher extends ClassAdapter {

  private static final Logger log = LoggerFactory.getLogger(FragmentViewCreatedPatcher.class);

  private final ClassRepository classSource;

  private String superName;

  private boolean isFragment = false;

  private boolean hasOnViewCreated = false;

  public FragmentViewCreatedPatcher(ClassVisitor cw, ClassRepository classSource) {
    super(cw);
    this.classSource = classSource;
  }

  /** {@inheritDoc} */
  @Override
  public void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    // superName is kept as the target of the INVOKESPECIAL in the method that visitEnd may add.
    this.superName = superName;
    this.isFragment = isFragmentClass(superName);
    // A null or empty superName skips the repository lookup, and the class is then not a fragment.
    if (!isFragment && !StringUtils.isEmpty(superName)) {
      this.isFragment = inheritsFragment(superName);
    }
  }

  private static boolean isFragmentClass(String superName) {
    return "android/support/v4/app/Fragment".equals(superName)
        || "android/app/Fragment".equals(superName);
  }

  private boolean inheritsFragment(String superName) {
    boolean isFragment;
    final ClassDescriptor superDesc;
    try {
      // Looks the super class up by its dotted name and tests each of its supertypes against the
      // two Fragment names; a class that cannot be found is logged and treated as not a fragment.
      superDesc = classSource.findClass(ClassNameMapper.toClassName(superName));
      Iterator supersupers = TypeHierarchy.getAllSupertypes(superDesc).iterator();
      isFragment = false;
      while (supersupers.hasNext()) {
        ClassDescriptor iname = (ClassDescriptor) supersupers.next();
        if (isFragmentClass(iname.name)) {
          isFragment = true;
          break;
        }
      }
    }
    catch (ClassNotFoundException e) {
      log.warn(String.format("Fragment super class %s not found!",
          ClassNameMapper.toClassName(superName)), e);
      isFragment = false;
    }
    return isFragment;
  }

  /** {@inheritDoc} */
  @Override
  public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
      String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
    // Only the exact void (View, Bundle) descriptor counts; other overloads pass through unwrapped
    // and leave hasOnViewCreated false.
    if (isFragment && "onViewCreated".equals(name)
        && "(Landroid/view/View;Landroid/os/Bundle;)V".equals(descriptor)) {
      hasOnViewCreated = true;
      mv = new OnViewCreatedAdapter(mv);
    }
    return mv;
  }

  /** {@inheritDoc} */
  @Override
  public void visitEnd() {
    if (!isFragment) {
      super.visitEnd();
      return;
    }

    // The added method first loads view and bundle for the static hook, then this, view and bundle
    // for super.onViewCreated, so the super implementation still runs after the hook.
    if (!hasOnViewCreated) {
      GeneratorAdapter mv = new GeneratorAdapter(Opcodes.ACC_PUBLIC, new Method("onViewCreated",
          "(Landroid/view/View;Landroid/os/Bundle;)V"), null,
          null, this.cv);
      mv.visitCode();
      mv.loadArg(0);
      mv.loadArg(1);
      mv
          .visitMethodInsn(
              Opcodes.INVOKESTATIC,
              "com/talnolio/jrebel/android/agent/RemoveStaleStateBeforeRestore",
              "onViewCreated", "(Landroid/view/View;Landroid/os/Bundle;)V", false);
      mv.loadThis();
      mv.loadArg(0);
      mv.loadArg(1);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "onViewCreated",
          "(Landroid/view/View;Landroid/os/Bundle;)V", false);
      mv.returnValue();
      mv.endMethod();
    }

    // The method has to be added before super.visitEnd, because the class is finished at that
    // call.
    super.visitEnd();
  }

  /**
   * Inserts the hook at the start of an existing onViewCreated; slots 1 and 2 hold the view and
   * bundle for an instance method, where slot 0 is this.
   */
  static final class OnViewCreatedAdapter extends MethodAdapter {

    private final MethodVisitor delegate;

    public OnViewCreatedAdapter(MethodVisitor mv) {
      super(mv);
      this.delegate = mv;
    }

    @Override
    public final void visitCode() {
      super.visitCode();
      delegate.visitVarInsn(Opcodes.ALOAD, 1);
      delegate.visitVarInsn(Opcodes.ALOAD, 2);
      delegate
          .visitMethodInsn(
              Opcodes.INVOKESTATIC,
              "com/talnolio/jrebel/android/agent/RemoveStaleStateBeforeRestore",
              "onViewCreated", "(Landroid/view/View;Landroid/os/Bundle;)V", false);
    }

  }

}
