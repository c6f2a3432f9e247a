package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

/**
 * Wrapper to trigger a listener only for a specific reload kind.
 */
public class KindListener implements ReloadListener {

  private final ReloadKind kind;
  private final ReloadListener delegate;

  public KindListener(ReloadKind kind, ReloadListener delegate) {
    this.kind = kind;
    this.delegate = delegate;
  }

  /**
   * Forwards only when the reload includes this listener's kind. Other reloads are silently
   * ignored.
   */
  @Override
  public void run(ReloadInfo info) {
    if (info.is(kind)) {
      delegate.run(info);
    }
  }
}
