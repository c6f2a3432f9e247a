package com.talnolio.jrebel.android.util.layout;

public class LayoutFactory {
  public static class GradleUnsupportedException extends UnsupportedOperationException {
    public GradleUnsupportedException(String s) {
        super(s);
    }
  }
}
