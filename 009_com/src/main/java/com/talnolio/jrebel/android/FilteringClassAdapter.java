package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Leaves out the members that an earlier instrumenting generated, so a class is not instrumented twice over.
 */
public class FilteringClassAdapter extends ClassAdapter {

  private final NameResolver names;

  public FilteringClassAdapter(ClassVisitor cv, NameResolver names) {
    super(cv);
    this.names = names;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    return names.isGeneratedField(name) ? null : super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return names.isGeneratedMethod(name) ? null : super.visitMethod(access, name, desc, signature, exceptions);
  }
}
