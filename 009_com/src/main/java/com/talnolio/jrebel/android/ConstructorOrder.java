package com.talnolio.jrebel.android;

/**
 * The place of a constructor among the constructors of its class as first loaded.
 */
public final class ConstructorOrder {

  private ConstructorOrder() {
  }

  public static int getOrder(ClassDescriptor classId, MethodInfo constructor) {
    int order = 0;
    for (MethodInfo m : classId.loader.getClassInfo(classId).loadedInfo.getConstructors()) {
      if (m.getDescriptor().equals(constructor.getDescriptor())) {
        return order;
      }
      order++;
    }
    return order;
  }
}
