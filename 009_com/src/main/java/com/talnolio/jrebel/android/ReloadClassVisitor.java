package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassVisitor;

/**
 * Reads the reloadable class as compiled into the member table that the instrumenting steps share, and registers
 * it as the loaded version of the class before they write it (unless only checking).
 */
public class ReloadClassVisitor extends ClassInfoCollector {

  private final ClassMembers.MemberTable members;
  private final RuntimeOptions options;
  private final boolean checkOnly;

  public ReloadClassVisitor(ClassMembers.MemberTable members, ClassVisitor cv, RuntimeOptions options, boolean checkOnly) {
    super(members, cv, options, true);
    this.members = members;
    this.options = options;
    this.checkOnly = checkOnly;
  }

  @Override
  public void visitEnd() {
    if (!checkOnly) {
      options.getClassRegistry().registerClassInfo(options.getClassSource(), createClassFacade(), members.reloadable, null, options);
    }
    super.visitEnd();
  }
}
