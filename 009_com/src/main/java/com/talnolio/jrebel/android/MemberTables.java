package com.talnolio.jrebel.android;

/**
 * The name ClassTransformer gives ClassMembers' member table.
 */
public final class MemberTables {

  private MemberTables() {
  }

  public static class MemberTable extends ClassMembers.MemberTable {
    public MemberTable(RuntimeOptions options, boolean reloadable) {
      super(options, reloadable);
    }
  }
}
