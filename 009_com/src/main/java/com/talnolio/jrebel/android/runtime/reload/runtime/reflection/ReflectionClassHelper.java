/*
 * Reflection hooks that report class modifiers and create instances from the runtime class-info
 * registry rather than from the loaded class, plus stack-based helpers that find the calling
 * class. Modifier lookup checks, in order, the enclosing class's registry entry for nested names,
 * then the class's own entry, and uses Class.getModifiers only when neither gives an answer.
 * newInstance applies constructor access rules against the caller taken from the stack. Caller
 * lookup loads through the loader stored by setJRebelClassLoader, so that call must come first.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

public class ReflectionClassHelper {
    /**
     * Shared by every getCurrentCallerClass call, and null until setJRebelClassLoader runs.
     */
    private static ClassLoader jrebelClassLoader;

    @IntegrationHook
    public static int getModifiers(Class<?> declaringClass) {
        if (declaringClass == null) {
            throw new NullPointerException();
        }
        // Any name containing '$' is treated as nested. For "a.Outer$Inner" the class "a.Outer" is
        // loaded, and its entry's fieldIndices map is searched under "a/Outer$Inner" for the
        // nested class's modifiers; lastIndexOf means "A$B$C" looks in "A$B".
        if (declaringClass.getName().lastIndexOf('$') != -1) {
            Class<?> outer = null;
            try {
                String outerClassName = declaringClass.getName()
                        .substring(0, declaringClass.getName().lastIndexOf('$'));
                outer = declaringClass.getClassLoader().loadClass(outerClassName);
            } catch (ClassNotFoundException e) {
                // no outer class; fall through
            }
            RuntimeClassInfo outerInfo;
            if (outer != null && (outerInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(outer)) != null) {
                String className = declaringClass.getName().replace('.', '/');
                Integer clazzModifiers;
                if ((clazzModifiers = outerInfo.fieldIndices.get(className)) != null) {
                    return clazzModifiers;
                }
            }
        }
        // Without a registry entry the platform's own modifiers are returned as they are.
        RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(declaringClass);
        if (classInfo == null) {
            return declaringClass.getModifiers();
        } else {
            // keep access, static, final, interface, abstract, annotation and enum flags
            return classInfo.flags & 0x661f;
        }
    }

    @IntegrationHook
    public static Object newInstance(final Class<?> declaringClass) {
        try {
            try {
                RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(declaringClass);
                // Classes unknown to the registry go through the constructor helper's fallback
                // path, with null for both extra arguments.
                if (classInfo == null) {
                    return ReflectionConstructorHelper.newInstanceWithFallback(declaringClass, null, null);
                }
                // Abstractness is read from the registry flags, not from the loaded class.
                if (Modifier.isAbstract(classInfo.flags)) {
                    throw new InstantiationException("cannot instantiate abstract class " + declaringClass.getName());
                }

                Constructor<?> constructor;
                try {
                    constructor = ReflectionConstructorHelper.getDeclaredConstructor(declaringClass, new Class[0]);
                } catch (NoSuchMethodException e) {
                    throw new InstantiationException("class " + declaringClass.getName()
                            + " does not have a default constructor");
                }

                // The caller is taken from a fixed stack index, and package equality treats two
                // null packages as equal and a single null as different.
                Class<?> caller = getCurrentCallerClass(declaringClass.getClassLoader());
                boolean isClassAccess = caller == declaringClass;
                Package callerPkg = (caller == null) ? null : caller.getPackage();
                Package declaringClassPkg = declaringClass.getPackage();
                boolean samePackage = (callerPkg == null) ?
                        (declaringClassPkg == null) :
                        (declaringClassPkg == null) ?
                                false :
                                (callerPkg.equals(declaringClassPkg));

                int accessFlags = ReflectionConstructorHelper.getAccessFlags(constructor);
                // Private constructors are allowed only for the class itself. Protected and public
                // ones always pass, and package-private ones need the same package.
                if (Modifier.isPrivate(accessFlags)) {
                    if (isClassAccess) {
                        ; // ok
                    } else {
                        throw new IllegalAccessException("cannot access constructor " + constructor + " with private access");
                    }
                } else if (Modifier.isProtected(accessFlags) || Modifier.isPublic(accessFlags) || samePackage) {
                    ; // ok
                } else {
                    throw new IllegalAccessException("cannot access constructor " + constructor + " with package private access");
                }

                return ReflectionConstructorHelper.newInstance(constructor, new Class[0]);
            } catch (InvocationTargetException e) {
                // Failures thrown by the constructor surface as InstantiationException carrying
                // only the original message.
                throw new InstantiationException(e.getMessage());
            }
        } catch (Throwable thrown) {
            // Every failure, checked or not, is rethrown as it is through sneakyThrow, although
            // the method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Loads the class named at stack index i through the given loader, or returns null if that
     * loader cannot find it. The low indices belong to the stack-trace machinery and this method,
     * so callers must count frames to choose i.
     */
    public static Class<?> getCurrentCallerClassUnFiltered(ClassLoader classLoader, int i) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String className = stackTrace[i].getClassName();
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Uses the same frame indexing as the method above, but returns the method name.
     */
    public static String getCurrentCallerMethodUnFiltered(ClassLoader classLoader, int i) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String methodName = stackTrace[i].getMethodName();
        return methodName;
    }

    /**
     * Index 4 is fixed, so the result depends on the exact call path to this method. The name is
     * mapped back from a versioned name before loading, and null is returned when it cannot be
     * loaded.
     */
    public static Class<?> getCurrentCallerClass(ClassLoader classLoader) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String className = Conventions.originalClassName(stackTrace[4].getClassName());
        try {
            return jrebelClassLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static void setJRebelClassLoader(ClassLoader classLoader) {
        jrebelClassLoader = classLoader;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
