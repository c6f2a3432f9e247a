package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;

/**
 * Records in the member table where the code of each method starts: its first line (MethodInfo.offset).
 */
public class LabelVisitor extends ClassAdapter {

  private final ClassMembers.MemberTable members;

  public LabelVisitor(ClassVisitor cv, ClassMembers.MemberTable members) {
    super(cv);
    this.members = members;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    final MethodInfo method = members.get(name, desc);
    if (mv == null || method == null) {
      return mv;
    }
    return new MethodAdapter(mv) {
      @Override
      public void visitLineNumber(int line, Label start) {
        if (method.offset == -1) {
          method.offset = line;
        }
        super.visitLineNumber(line, start);
      }
    };
  }
}
