/*
 * Marks, for each thread, which selector call is under way so that isMarked can test for it. clear
 * removes the mark, so the thread's next read starts again from the initial value.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

public class SelectorInvokerHelper {

  public static ThreadLocal<String> markSelectorCall = new ThreadLocal() {
    protected final Object initialValue() {
      return "";
    }
  };

  public static void mark(String selectorCall) {
    markSelectorCall.set(selectorCall);
  }

  public static boolean isMarked(String selectorCall) {
    return selectorCall.equals(markSelectorCall.get());
  }

  public static void clear() {
    markSelectorCall.remove();
  }
}
