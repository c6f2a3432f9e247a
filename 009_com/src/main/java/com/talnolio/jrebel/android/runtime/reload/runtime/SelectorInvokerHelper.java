package com.talnolio.jrebel.android.runtime.reload.runtime;

public class SelectorInvokerHelper {

  public static ThreadLocal<String> markSelectorCall = new ThreadLocal() {
    protected final Object initialValue() {
      return "";
    }
  };

  public static void mark(String paramString) {
    markSelectorCall.set(paramString);
  }

  public static boolean isMarked(String paramString) {
    return paramString.equals(markSelectorCall.get());
  }

  public static void clear() {
    markSelectorCall.remove();
  }
}
