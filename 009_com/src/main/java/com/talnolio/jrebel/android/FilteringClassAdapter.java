package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;

/**
 * Leaves out the inner class entries that name classes JRebel for Android generates: they are no members of the
 * app's class, and the device loads them apart from it.
 */
public class FilteringClassAdapter extends ClassAdapter {

  private final NameResolver names;

  public FilteringClassAdapter(ClassVisitor cv, NameResolver names) {
    super(cv);
    this.names = names;
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    if (!names.isGenerated(name)) {
      super.visitInnerClass(name, outerName, innerName, access);
    }
  }
}
