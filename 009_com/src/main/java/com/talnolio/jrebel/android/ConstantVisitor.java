/*
 * Strips the synchronized flag from methods and has a SynchronizedMonitorInjector wrap the
 * returned method visitor instead. The class name saved in visit is given to the injector for
 * static locks. While the downstream visitMethod call for such a method runs, stripSynchronized
 * reads true on this thread, so later visitors in the chain can tell that the method was
 * synchronized.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class ConstantVisitor extends ClassAdapter implements Opcodes {

  public static ThreadLocal<Boolean> stripSynchronized = new ThreadLocal<Boolean>() {
    @Override
    protected final Boolean initialValue() {
      return Boolean.FALSE;
    }
  };

  private String className;

  public ConstantVisitor(ClassVisitor visitor) {
    super(visitor);
  }

  @Override
  public final void visit(int version, int flag, String name, String signature, String superClass, String[] interfaces) {
    className = name;
    super.visit(version, flag, name, signature, superClass, interfaces);
  }

  @Override
  public final MethodVisitor visitMethod(int flag, String name, String desc, String signature, String[] exceptions) {
    if ((flag & ACC_SYNCHRONIZED) != 0) {
      // The flag is set only around the downstream call and removed right after it, so the next
      // get on this thread falls back to false.
      stripSynchronized.set(Boolean.TRUE);
      flag ^= ACC_SYNCHRONIZED;
      MethodVisitor visitor = super.visitMethod(flag, name, desc, signature, exceptions);
      stripSynchronized.remove();
      // A null visitor means downstream skips the method, so there is nothing to wrap.
      if (visitor == null) {
        return null;
      }
      // the monitor is acquired and released explicitly in the method body instead
      SynchronizedMonitorInjector injector = new SynchronizedMonitorInjector(visitor, className, desc, (flag & ACC_STATIC) != 0);
      return injector;
    } else {
      MethodVisitor visitor = super.visitMethod(flag, name, desc, signature, exceptions);
      return visitor;
    }
  }

}
