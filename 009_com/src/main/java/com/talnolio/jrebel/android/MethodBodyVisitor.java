/*
 * For classes whose direct superclass is one of a fixed set of Android activity classes, makes
 * attachBaseContext receive a JRebelContext that wraps the given Context. An existing
 * attachBaseContext(Context) override gets code prepended that replaces its argument with the
 * wrapper. If the class has no such override, visitEnd generates a protected one that wraps the
 * argument and passes it to the superclass method. visit must run before visitMethod and visitEnd,
 * because it sets the flags both of them read.
 */
package com.talnolio.jrebel.android;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodBodyVisitor extends ClassAdapter {

  private static final Logger logger = LoggerFactory.getLogger(MethodBodyVisitor.class);

  private static final Set<String> activityBaseClasses = new HashSet<String>(Arrays.asList(
      "android/app/Activity"
      , "android/accounts/AccountAuthenticatorActivity"
      , "android/app/ActivityGroup"
      , "android/app/NativeActivity"
      , "android/app/ExpandableListActivity"
      , "android/app/AliasActivity"
      , "android/app/ListActivity"
      , "android/app/TabActivity"
      , "android/app/LauncherActivity"
      , "android/preference/PreferenceActivity"
  ));

  private boolean isActivity;
  private boolean hasAttachBaseContext;
  private String superName;

  public MethodBodyVisitor(ClassVisitor classVisitor) {
    super(classVisitor);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // Only the immediate superclass is checked, so a class that extends a user-defined subclass of
    // Activity is not matched.
    this.isActivity = activityBaseClasses.contains(superName);
    this.superName = superName;

    super.visit(version, access, name, signature, superName, interfaces);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
    // Both the name and the exact descriptor must match. An overload with another signature is
    // left alone and does not stop visitEnd from generating the override.
    if (isActivity && "attachBaseContext".equals(name) && "(Landroid/content/Context;)V".equals(desc)) {
      methodVisitor = new AttachBaseContextAdapter(methodVisitor);
      hasAttachBaseContext = true;
    }
    return methodVisitor;
  }

  final class AttachBaseContextAdapter extends MethodAdapter {

    public AttachBaseContextAdapter(MethodVisitor mv) {
      super(mv);
    }

    /**
     * Runs before the original body, so every later read of local 1 sees the wrapper. NEW and DUP
     * leave two references, the constructor consumes one of them plus the Context loaded from slot
     * 1, and ASTORE puts the remaining reference back into slot 1.
     */
    public final void visitCode() {
      mv.visitTypeInsn(Opcodes.NEW, "com/talnolio/jrebel/android/agent/resource/JRebelContext");
      mv.visitInsn(Opcodes.DUP);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/talnolio/jrebel/android/agent/resource/JRebelContext", "<init>", "(Landroid/content/Context;)V", false);
      mv.visitVarInsn(Opcodes.ASTORE, 1);

      super.visitCode();
    }
  }

  public void visitEnd() {
    if (isActivity && !hasAttachBaseContext) {
      // Writes straight to cv rather than through this visitor's own visitMethod, so the generated
      // method is not wrapped again by AttachBaseContextAdapter.
      GeneratorAdapter mv = new GeneratorAdapter(Opcodes.ACC_PROTECTED, new Method("attachBaseContext", "(Landroid/content/Context;)V"), null, null, cv);
      mv.visitCode();
      // generate attachBaseContext override
      mv.loadThis();
      // generate instance creation
      mv.visitTypeInsn(Opcodes.NEW, "com/talnolio/jrebel/android/agent/resource/JRebelContext");
      // 'dup' copies the top value of the operand stack and pushes the copied value onto the top of the operand stack
      mv.dup();
      // push constructor arguments on stack
      mv.loadArg(0);
      // call constructor JRebelContext(Context base)
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/talnolio/jrebel/android/agent/resource/JRebelContext", "<init>", "(Landroid/content/Context;)V", false);
      // call super.attachBaseContext(wrapped context);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "attachBaseContext", "(Landroid/content/Context;)V", false);
      // Emits a plain RETURN because the method returns void; the super call has already consumed
      // this and the wrapper, leaving the stack empty.
      mv.returnValue();
      mv.endMethod();

    }
    super.visitEnd();
  }

}
