package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassWriter;

final class SafeClassWriter extends ClassWriter {
  
  // the requested flags are ignored, maxs are always computed
  public SafeClassWriter(int flags) {
    super(ClassWriter.COMPUTE_MAXS);
  }
  
  @Override
  protected final String getCommonSuperClass(String type1, String type2) {
    return "java/lang/Object";
  }
}
