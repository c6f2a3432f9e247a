/*
 * Collects a class and every type it extends or implements into an unmodifiable, insertion-ordered
 * set by depth-first walk, each superclass ahead of the interfaces at its level.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

public class RuntimeClassUtil {

    public static Collection<Class<?>> getSuperFirstHierarchy(Class<?> clazz) {
        Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        LinkedList<Class<?>> toScan = new LinkedList<Class<?>>();
        toScan.add(clazz);
        while (!toScan.isEmpty()) {
            Class<?> headClass = toScan.removeFirst();
            if (classes.add(headClass)) {
                toScan.addAll(0, Arrays.asList(headClass.getInterfaces()));
                if (!headClass.isInterface()) {
                    Class<?> superClass = headClass.getSuperclass();
                    if (superClass != null) {
                        toScan.add(0, superClass);
                    }
                }
            }
        }
        return Collections.unmodifiableSet(classes);
    }

}
