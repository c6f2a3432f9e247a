/*
 * Callback run on a reload, receiving the event's ReloadInfo.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

public interface ReloadListener {

  void run(ReloadInfo info);

}
