package com.talnolio.jrebel.android;

/**
 * The members of the class being instrumented, as the instrumenting visitors collect and share them.
 */
public final class ClassMembers {

  private ClassMembers() {
  }

  /** A class version's member table with the modifiers the class file declares and the reload state it belongs to. */
  public static class MemberTable extends ClassInfoData.MemberTable {
    public final RuntimeOptions options;
    public final boolean reloadable;
    public int modifiers;

    public MemberTable(RuntimeOptions options, boolean reloadable) {
      this.options = options;
      this.reloadable = reloadable;
    }

    /** The method or constructor of that name and descriptor, or null. */
    public MethodInfo get(String name, String desc) {
      for (MethodInfo m : name.equals("<init>") ? constructors : methods) {
        if (m.getName().equals(name) && m.getDescriptor().equals(desc)) {
          return m;
        }
      }
      return null;
    }

    public ClassInfoData getInfo() {
      return build();
    }
  }
}
