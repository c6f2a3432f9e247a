package com.talnolio.jrebel.android.runtime.reload.runtime.stacktrace;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StackTraceUtilTest {

  @Test
  void caughtExceptionShowsTheAppsOwnClassesAndMethods() {
    Exception e = new Exception();
    e.setStackTrace(new StackTraceElement[] {
        new StackTraceElement("app.Foo$$M$3", "bar__RS__", "Foo.java", 12),
        new StackTraceElement("app.Foo$$A$3", "__jr_static_selector__", "<generated>", 50001),
        new StackTraceElement("app.Foo", "__jr_selector__", "Foo.java", 1),
        new StackTraceElement("app.Main", "main", "Main.java", 5)});
    StackTraceUtil.filterStackTrace(e);
    assertArrayEquals(new StackTraceElement[] {
        new StackTraceElement("app.Foo", "bar", "Foo.java", 12),
        new StackTraceElement("app.Main", "main", "Main.java", 5)}, e.getStackTrace());
  }
}
