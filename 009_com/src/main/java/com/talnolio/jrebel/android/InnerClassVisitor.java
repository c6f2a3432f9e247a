/*
 * Consumes inner-class and outer-class attributes without passing them on, so the wrapped visitor
 * never receives them. Meanwhile it collects into innerClassNames the anonymous or synthetic
 * classes nested directly in the class named at construction.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;

public final class InnerClassVisitor extends ClassAdapter {

  private final String className;

  private String enclosingName;

  public ArrayList<String> innerClassNames;

  public InnerClassVisitor(ClassVisitor cv, String className) {
    super(cv);
    this.className = className;
  }

  @Override
  public final void visitInnerClass(String name, String outerName, String innerName, int access) {
    if (name == null) {
      return;
    }

    String currentClassName = Conventions.originalClassName(className);

    if (name.equals(currentClassName)) {
      if (enclosingName != null) {
        return;
      }
      
      if (outerName == null && name.contains("$")) {
        outerName = StringUtils.substringBeforeLast(name, "$");
      }
      
      if (outerName != null) {
        this.enclosingName = outerName.replace('/', '.');
      }
    } else {
      // An entry counts when it has no outer name or has this class as its outer, and it is either
      // anonymous (no simple name) or synthetic; the list stays null when nothing matches.
      if (outerName == null || outerName.equals(currentClassName)) {
        if (innerName == null || LambdaBytecodeUtils.isSyntheticName(name)) {
          if (innerClassNames == null) {
            innerClassNames = new ArrayList<String>();
          }

          innerClassNames.add(name);
        }
      }
    }
  }

  @Override
  public final void visitOuterClass(String owner, String name, String desc) {
    if (owner != null) {
      this.enclosingName = owner.replace('/', '.');
    }
  }
}
