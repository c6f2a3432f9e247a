/*
 * Stands in for Method.invoke when a method may belong to a reloaded class, recognised by "$$M$"
 * in its class name. It redirects abstract methods to the target's concrete override and packs
 * selector-stub calls as a selector index plus the arguments. It maps a versioned declaring class
 * back to its original and confirms the method exists there, walking superclasses for inherited
 * instance methods. After checking the argument count it swaps in the matching method from the
 * target's original hierarchy, prepends the target when that method is versioned, applies caller
 * access rules and invokes. Argument errors on versioned calls are rewritten to show original
 * names and indices.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import com.talnolio.jrebel.android.ClassNameNormalizer;
import com.talnolio.jrebel.android.BoxingInfo;
import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicMethodHelper;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class MethodInvoker {

    /**
     * The class passed in supplies only the loader and the error text; the class returned is
     * loaded by the original name derived from the method's declaring class.
     */
    private static Class<?> resolveOriginalClass(Method method, Class<?> originalClass) {
        String originalClassName = Conventions.originalClassName(method.getDeclaringClass().getName());
        try {
            originalClass = originalClass.getClassLoader().loadClass(originalClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("proxy class not found for versioned class " + originalClass);
        }
        return originalClass;
    }

    @IntegrationHook
    public static Object invoke(Method method, Object target, Object[] arguments)
            throws IllegalAccessException, InvocationTargetException {
        // Checked first so that a null method gets a clear message instead of failing later inside
        // getModifiers().
        if (method == null) {
            throw new NullPointerException("method was null");
        }

        // An abstract method, such as one declared on an interface, is replaced by the method
        // looked up on the target's runtime class, but only when the registry knows that class;
        // otherwise the abstract method is kept. A missing override becomes AbstractMethodError,
        // as a direct call would throw.
        if (Modifier.isAbstract(method.getModifiers())) {
            try {
                if (ClassInfoRegistryClient.getInstance().resolveClassInfo(target.getClass()) != null) {
                    method = ReflectionMethodHelper.getMethod(
                            target.getClass(),
                            method.getName(),
                            method.getParameterTypes());
                }
            } catch (NoSuchMethodException e) {
                throw new AbstractMethodError("method " + method.getName() + "." + Arrays.toString(method.getParameterTypes()) +
                        " was not found on object of type " + target.getClass().getName());
            }
        }

        if (method.getName().equals("__jr_selector__")) {
            MethodWrapper methodWrapper = DynamicMethodHelper.getWrapper(method);

            if (methodWrapper != null) {
                // pass the runtime selector followed by the original arguments
                String descriptor = buildDescriptor(methodWrapper, method.getDeclaringClass().getClassLoader());
                // The selector is the table index for the wrapper's name and its descriptor, and
                // the stub then receives a two-element array such as {selectorIndex,
                // originalArgs}.
                int runtimeSelector = ClassNameNormalizer.getSelectorTable().indexOf(
                        methodWrapper.getName(), descriptor, ClassNameNormalizer.getOwnerResolver());
                arguments = new Object[] {runtimeSelector, arguments};
            }
        }

        // Versioned classes are recognised only by the "$$M$" marker in the binary name; the same
        // test is repeated below for the declaring and calling classes.
        boolean isVersionedClass = method.getDeclaringClass().getName().contains("$$M$");

        // A "__RS__" name means the method is resolved by runtime selector, which keeps the full
        // parameter count and skips the original-method swap below.
        boolean usesRuntimeSelector = method.getName().contains("__RS__");

        Class<?> originalClass = method.getDeclaringClass();

        // Read once from the helper here; the access checks further down keep using this value
        // even after method has been replaced.
        int modifiers = ReflectionMethodHelper.getModifiers(method);
        if (isVersionedClass) {
            try {
                originalClass = originalClass.getClassLoader().loadClass(
                        Conventions.originalClassName(originalClass.getName()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no proxy class found for versioned class " + originalClass);
            }
        }

        try {
            String returnType = method.getReturnType().getName();
            String rt = BoxingInfo.getOneLetterTypeDesc(returnType);
            if (rt.equals(returnType)) {
                rt = method.getReturnType().getName();
            }

            // Presence check only, and the result is discarded. NoSuchMethodError means the method
            // is not declared on the original class, while NoSuchMethodException is wrapped and
            // rethrown.
            ReflectionMethodHelper.getDeclaredMethod(
                    originalClass,
                    ReflectionMethodHelper.getName(method),
                    ReflectionMethodHelper.getParameterTypes(method),
                    rt);
        } catch (NoSuchMethodError e1) {
            // assume method is inherited
            if (!Modifier.isStatic(modifiers)) {
                // For instance methods the lookup climbs from originalClass through its
                // superclasses, and the first declared match is invoked recursively with the same
                // target and arguments.
                String name = ReflectionMethodHelper.getName(method);
                Class<?>[] parameterTypes = ReflectionMethodHelper.getParameterTypes(method);

                while (originalClass != null) {
                    try {
                        method = ReflectionMethodHelper.getDeclaredMethod(originalClass,
                                name, parameterTypes);
                        return invoke(method, target, arguments);
                    } catch (NoSuchMethodException e2) {
                        // try next
                        originalClass = originalClass.getSuperclass();
                    }
                }
            }
            // Static methods, and instance methods found nowhere in the hierarchy, end here
            // wrapped in InvocationTargetException.
            throw new InvocationTargetException(e1);
        } catch (NoSuchMethodException e2) {
            throw new InvocationTargetException(e2);
        }

        // A versioned method carries one extra leading parameter that is filled with the target
        // further down. A versioned (Object self, int x) therefore expects one caller argument,
        // while a selector-resolved method keeps its full count. A null argument array counts as
        // zero.
        int parameterCount = isVersionedClass
                ? usesRuntimeSelector
                      ? method.getParameterTypes().length
                      : method.getParameterTypes().length - 1
                : method.getParameterTypes().length;
        int argumentsCount = arguments == null ? 0 : arguments.length;
        if (parameterCount != argumentsCount) {
            throw new IllegalArgumentException("wrong number of arguments; expected " + parameterCount +
                    ", got " + argumentsCount);
        }

        if (ReflectionMethodHelper.isInaccessible(method)) {
            // explicitly disallow setAccessible on inaccessible
            throw new IllegalAccessException("cannot access inaccessible method "
                    + ReflectionUtil.toString(method));
        }

        // Read before any replacement, so findOriginalMethod can copy the flag onto the method it
        // picks, and later used to decide whether the access checks run at all.
        boolean wasAccessible = method.isAccessible();
        if (isVersionedClass && !usesRuntimeSelector) { // skip this if we resolve method by selector
            if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers) || !Modifier.isPrivate(modifiers)) {
                // Non-private versioned methods are swapped for the matching method found from the
                // target's original class upward.
                method = findOriginalMethod(target, method, wasAccessible);
            }
            boolean originalMethodIsVersioned =
                    method.getDeclaringClass().getName().contains("$$M$");
            // When the chosen method is itself versioned, the target also becomes argument 0, so
            // {a, b} turns into {target, a, b}, which fills the extra parameter counted above.
            if (originalMethodIsVersioned) {
                Object newTarget = target;
                Object[] oldArguments = arguments;
                // add target as first element to array
                arguments = new Object[(oldArguments == null ? 0 : oldArguments.length) + 1];
                arguments[0] = newTarget;
                if (oldArguments != null) {
                    // copy old stuff
                    System.arraycopy(oldArguments, 0, arguments, 1, oldArguments.length);
                }
            }
        }

        try {
            // An already accessible method is invoked with no caller checks.
            if (wasAccessible) {
                return method.invoke(target, arguments);
            } else {
                ReflectionClassHelper.getModifiers(method.getDeclaringClass());
                // The caller comes from a fixed stack index inside getCurrentCallerClass, so this
                // call must stay directly inside invoke; adding a frame in between would check the
                // wrong class.
                Class<?> currentCaller = ReflectionClassHelper.getCurrentCallerClass(
                        method.getDeclaringClass().getClassLoader());
                if (Modifier.isPublic(modifiers)) {
                    return method.invoke(target, arguments);
                } else if (Modifier.isProtected(modifiers)) {
                    Class<?> callingClass = currentCaller;
                    Class<?> methodClass = method.getDeclaringClass();
                    if (method.getDeclaringClass().getName().contains("$$M$")) {
                        methodClass = resolveOriginalClass(method, methodClass);
                    }
                    if (currentCaller.getName().contains("$$M$")) {
                        callingClass = resolveOriginalClass(method, callingClass);
                    }
                    if (!methodClass.isAssignableFrom(callingClass)
                            && !(methodClass.getPackage() == callingClass.getPackage())) {
                        throw new IllegalAccessException(
                                "class " + currentCaller.getName() + " cannot access method " + method +
                                        " with protected access");
                    }
                    method.setAccessible(true);
                    return method.invoke(target, arguments);
                } else if (Modifier.isPrivate(modifiers)) {
                    // Private access requires the caller to be exactly the declaring class.
                    if (currentCaller == method.getDeclaringClass()) {
                        method.setAccessible(true);
                        return method.invoke(target, arguments);
                    } else {
                        throw new IllegalAccessException("class " + currentCaller.getName() + " cannot access method "
                                + method + " with private access");
                    }
                } else {
                    // Package-private access compares packages with nulls handled explicitly, so
                    // two classes that both have no Package count as the same package.
                    Package currentCallerPkg = currentCaller.getPackage();
                    Package methodClassPkg = method.getDeclaringClass().getPackage();
                    boolean samePackage = (currentCallerPkg == null ?
                            methodClassPkg == null : methodClassPkg == null ? false : currentCallerPkg.equals(
                            methodClassPkg));
                    if (samePackage) {
                        method.setAccessible(true);
                        return method.invoke(target, arguments);
                    } else {
                        throw new IllegalAccessException("class " + currentCaller.getName()
                                + " cannot access method " + method + " with package private access");
                    }
                }

            }
        } catch (IllegalArgumentException e) {
            // For versioned calls the message names versioned classes and counts the extra leading
            // argument. Each word containing "$$M$" is cut back to the text before the marker, and
            // the number after "argument" drops by one, so "argument 3" becomes "argument 2".
            // Words are rejoined with single spaces, which leaves a trailing space.
            if (isVersionedClass && !usesRuntimeSelector) {
                // translate exception message
                String msg = e.getMessage();
                String[] parts = msg.split(" ");
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i].contains("$$M$")) {
                        parts[i] =
                                parts[i].substring(0, parts[i].indexOf("$$M$"));
                    } else if ("argument".equals(parts[i])) {
                        int index = Integer.parseInt(parts[i + 1]) - 1;
                        parts[i + 1] = index + "";
                    }
                }
                msg = "";
                for (String part : parts) {
                    msg += part + " ";
                }
                throw new IllegalArgumentException(msg);
            }
            // Calls to non-versioned or selector-resolved methods rethrow the exception unchanged.
            throw e;
        }
    }

    /**
     * Searches for a method with the same name and parameter types, starting at the original class
     * of the target's runtime class and moving up through superclasses. A non-private candidate is
     * taken when both it and the given method are public or protected, or when it sits in the same
     * package as the given method; it then receives the caller's accessible flag. The loop also
     * stops when the lookup returns a method equal to the given one, which is returned unchanged.
     */
    private static Method findOriginalMethod(Object target, Method method, boolean wasAccessible) {
        int modifiers = ReflectionMethodHelper.getModifiers(method);
        Class<?> originalInstance = null;
        try {
            originalInstance = target.getClass().getClassLoader().loadClass(
                    Conventions.originalClassName(target.getClass().getName()));
        } catch (ClassNotFoundException e) {
            // keep null
        }
        Method currentMethod = null;
        while (!method.equals(currentMethod)) {
            try {
                currentMethod = ReflectionMethodHelper.getDeclaredMethod(originalInstance,
                        ReflectionMethodHelper.getName(method),
                        ReflectionMethodHelper.getParameterTypes(method));
                int candidateModifiers = ReflectionMethodHelper.getModifiers(currentMethod);
                if (!Modifier.isPrivate(candidateModifiers)) {
                    if ((Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)) &&
                            (Modifier.isPublic(candidateModifiers) || Modifier.isProtected(candidateModifiers))) {
                        method = currentMethod;
                        method.setAccessible(wasAccessible);
                        break;
                    }
                    Package methodPkg = method.getDeclaringClass().getPackage();
                    Package candidatePkg = currentMethod.getDeclaringClass().getPackage();
                    boolean samePackage = methodPkg == null ?
                            candidatePkg == null : candidatePkg == null ? false : methodPkg.equals(candidatePkg);
                    if (samePackage) {
                        method = currentMethod;
                        method.setAccessible(wasAccessible);
                        break;
                    }
                }
            } catch (NoSuchMethodException e1) {
                // ignore
            }
            // Private candidates, and those failing both the access and package tests, are
            // skipped, and the search continues in the superclass.
            originalInstance = originalInstance.getSuperclass();
        }
        return method;
    }

    /**
     * Resolves the wrapper's argument and return type names through the given loader, then joins
     * the argument types' Type.getDescriptor strings inside parentheses, followed by the return
     * type's.
     */
    private static String buildDescriptor(MethodWrapper methodRef, ClassLoader classLoader) {
        Class<?>[] methodArgumentTypes = ReflectionUtil.toClassTypesFromNames(
                methodRef.getArgumentTypes(), classLoader);

        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (Class<?> arg : methodArgumentTypes) {
            sb.append(Type.getDescriptor(arg));
        }
        sb.append(')');
        Class<?> methodReturnType = ReflectionUtil.toClassType(methodRef.getReturnType(), classLoader);
        sb.append(Type.getDescriptor(methodReturnType));

        return sb.toString();
    }
}
