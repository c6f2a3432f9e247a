/*
 * Supplies the fixed list of helper classes whose methods act as integration points: the
 * reflection helpers, the general reflection utility, and the serialization, enum and stack-trace
 * helpers. Each call builds a new fixed-size list with Arrays.asList, so adding or removing
 * entries on the returned list throws UnsupportedOperationException. A new helper class only takes
 * part once it is added to this literal.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import com.talnolio.jrebel.android.runtime.reload.enumreload.EnumUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.annotation.ReflectionAnnotationHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.serialization.SerializationUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.stacktrace.StackTraceForThread;

import java.util.Arrays;
import java.util.List;

public class IntegrationTargets {
    public static List<Class<?>> getTargetClasses() {
        return Arrays.asList(
                // reflection
                MethodInvoker.class,
                ReflectionAnnotationHelper.class,
                ReflectionClassHelper.class,
                ReflectionConstructorHelper.class,
                ReflectionFieldHelper.class,
                ReflectionMethodHelper.class,
                ReflectionGenericHelper.class,

                ReflectionUtil.class,

                // other helpers
                SerializationUtil.class,
                EnumUtil.class,
                StackTraceForThread.class
        );
    }
}
