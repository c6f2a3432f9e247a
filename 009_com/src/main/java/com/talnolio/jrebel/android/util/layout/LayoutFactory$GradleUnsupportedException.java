package com.talnolio.jrebel.android.util.layout;

public class LayoutFactory$GradleUnsupportedException extends UnsupportedOperationException {
    public LayoutFactory$GradleUnsupportedException(String s) {
        super(s);
    }
}
