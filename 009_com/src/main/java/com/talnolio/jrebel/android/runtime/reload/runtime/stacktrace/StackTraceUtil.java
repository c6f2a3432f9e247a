package com.talnolio.jrebel.android.runtime.reload.runtime.stacktrace;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows stack traces as the app's own classes: versioned and accessor classes are named by their original class
 * and the runtime's generated frames are left out. Instrumented catch blocks call filterStackTrace.
 */
public class StackTraceUtil {

  public static void filterStackTrace(Object throwable) {
    if (throwable instanceof Throwable) {
      Throwable t = (Throwable) throwable;
      t.setStackTrace(filter(t.getStackTrace()));
    }
  }

  public static StackTraceElement[] filter(StackTraceElement[] trace) {
    List<StackTraceElement> result = new ArrayList<StackTraceElement>(trace.length);
    for (StackTraceElement e : trace) {
      if (Conventions.isRebelMethod(e.getMethodName()) || Conventions.isAccessorClassName(e.getClassName())) {
        continue;
      }
      String methodName = e.getMethodName();
      if (Conventions.isStaticMethodName(methodName)) {
        methodName = methodName.substring(0, methodName.length() - "__RS__".length());
      }
      result.add(new StackTraceElement(Conventions.originalClassName(e.getClassName()), methodName, e.getFileName(), e.getLineNumber()));
    }
    return result.toArray(new StackTraceElement[result.size()]);
  }
}
