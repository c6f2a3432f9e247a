package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

import java.util.Set;

/**
 * Container with additional information about the reload event.
 */
public class ReloadInfo {

  private final Set<ReloadKind> kinds;

  public ReloadInfo(Set<ReloadKind> kinds) {
    this.kinds = kinds;
  }

  /**
   * One event may carry several kinds, so more than one of these checks can be true.
   */
  public boolean is(ReloadKind reloadKind) {
    return kinds.contains(reloadKind);
  }
}
