/*
 * Describes a class by its internal name, super class name, interface names and modifiers. It
 * resolves related classes on demand through a ClassRepository and its method data through a
 * ClassInfoRegistry. Static constants for java/lang/Object, void and the eight primitive types are
 * shared by all instances; constructing with only a registry rebuilds them and the primitiveTypes
 * array, which isPrimitive compares by identity. Super class and interface lookups need
 * classLookup, which may be null, and method lookups need the registry's ClassInfo, which may be
 * absent.
 */
package com.talnolio.jrebel.android;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassDescriptor implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(ClassDescriptor.class);

    private static boolean initialized = false;

    public static ClassDescriptor objectType;

    public static ClassDescriptor voidType;
    public static ClassDescriptor booleanType;
    public static ClassDescriptor byteType;
    public static ClassDescriptor charType;
    public static ClassDescriptor shortType;
    public static ClassDescriptor intType;
    public static ClassDescriptor longType;
    public static ClassDescriptor floatType;
    public static ClassDescriptor doubleType;


    /**
     * Filled from the constants when the class loads; the registry-only constructor replaces it
     * with the new constant objects.
     */
    private static ClassDescriptor[] primitiveTypes = new ClassDescriptor[]{
            booleanType, byteType, charType, shortType, intType,
            longType, floatType, doubleType
    };

    /**
     *  id is class name
     */
    public final String name;

    /**
     * this could be null if there is currently no suitable classloader for the class
     */
    public transient volatile ClassRepository classLookup;

    /**
     * Registry whose ClassInfo supplies the method tables for this class.
     */
    public final ClassInfoRegistry loader;

    public final String descriptor; // super class name
    public final int modifiers;
    public final String[] interfaceNames;
    public boolean mutable;
    public boolean linked;
    public boolean loaded;
    public final boolean interfaced;
    public transient volatile Resource extraData;

    /**
     * Each call replaces every static constant, so descriptors compared against objectType or
     * primitiveTypes must come from the latest call. The instance built here has no name, super
     * class or interfaces and only carries the registry.
     */
    public ClassDescriptor(ClassInfoRegistry l) {
        // (re)creates the shared type constants bound to this registry
        objectType = new ClassDescriptor(l, "java/lang/Object", null,
                Object.class.getModifiers(), "", new String[0], false, false);
        voidType = new ClassDescriptor(l, "V", null, 0, "", new String[0], false, false);
        booleanType = new ClassDescriptor(l, "Z", null, 0, "", new String[0], false, false);
        byteType = new ClassDescriptor(l, "B", null, 0, "", new String[0], false, false);
        charType = new ClassDescriptor(l, "C", null, 0, "", new String[0], false, false);
        shortType = new ClassDescriptor(l, "S", null, 0, "", new String[0], false, false);
        intType = new ClassDescriptor(l, "I", null, 0, "", new String[0], false, false);
        longType = new ClassDescriptor(l, "J", null, 0, "", new String[0], false, false);
        floatType = new ClassDescriptor(l, "F", null, 0, "", new String[0], false, false);
        doubleType = new ClassDescriptor(l, "D", null, 0, "", new String[0], false, false);
        // Rebuilt after the constants so that isPrimitive compares against the new objects, not
        // the previous ones.
        primitiveTypes = new ClassDescriptor[]{
                booleanType, byteType, charType, shortType, intType,
                longType, floatType, doubleType
        };
        this.loader = l;
        this.modifiers = 0;
        this.classLookup = null;
        this.name = null;
        this.descriptor = null;
        this.interfaceNames = null;
        this.interfaced = false;
        this.mutable = false;
        this.extraData = null;
    }


    /** The header of a class being read: its name, super class and interfaces, looked up through the class source. */
    public ClassDescriptor(ClassRepository ccl, String name, String superClass, String[] interfaceNames) {
        // Modifiers are 0 and the class is marked neither interface nor mutable; the registry is
        // taken from the repository.
        this(ccl.getRegistry(), name, ccl, 0, superClass, interfaceNames, false, false);
    }

    public ClassDescriptor(ClassInfoRegistry loader, String id, ClassRepository ccl, int modifiers, String superClass, String[] interfaceNames, boolean interfaced, boolean mutable) {
        this(loader, id, ccl, modifiers, superClass, interfaceNames, interfaced, mutable, null);
    }

    public ClassDescriptor(ClassInfoRegistry loader, String name, ClassRepository ccl, int modifiers, String superClass, String[] interfaceNames, boolean interfaced, boolean mutable, Resource extraData) {
        this.modifiers = modifiers;
        this.name = name;
        this.classLookup = ccl;
        this.descriptor = superClass;
        this.interfaceNames = interfaceNames;
        this.interfaced = interfaced;
        this.mutable = mutable;
        this.extraData = extraData;
        this.loader = loader;
    }


    public final ClassDescriptor resolveClass() {
        try {
            // Resolves the super class name, converted from slash to dot form, for example
            // "java/lang/Object" to "java.lang.Object"; a missing class becomes
            // IllegalStateException.
            return this.classLookup.findClass(this.descriptor.replace('/', '.'));
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The result is as long as interfaceNames. With no classLookup every slot stays null and one
     * debug line is logged per interface; a failed lookup throws IllegalStateException from
     * lookupClass.
     */
    public final ClassDescriptor[] getInterfaces() {
        if (this.interfaceNames == null) {
            return new ClassDescriptor[0];
        }
        ClassDescriptor[] interfaces = new ClassDescriptor[this.interfaceNames.length];
        for (int i = 0; i < this.interfaceNames.length; ++i) {
            if (this.classLookup == null) {
                logger.debug("classloader is null for id {}", this.name);
                continue;
            }

            ClassDescriptor cls = lookupClass(this.interfaceNames[i]);
            interfaces[i] = cls;
        }
        return interfaces;
    }



    /**
     * Compares by identity with the current primitive constants, so a "I" descriptor made
     * elsewhere is not primitive, and voidType and objectType return false because they are not in
     * the array.
     */
    public static boolean isPrimitive(ClassDescriptor id) {
        for (ClassDescriptor ptype : primitiveTypes) {
            if (ptype == id) {
                return true;
            }
        }
        return false;
    }

    public final ClassDescriptor getSuperClass() {
        // Object and classes with a null or empty super name have no super class.
        if (objectType == this || this.descriptor == null || this.descriptor.equals("")) {
            return null;
        }
        if (this.classLookup == null) {
            logger.debug("classloader is null for class id {}", this.name);
            return null;
        }

        // Any lookup failure, including IllegalStateException, yields null, which ends a hierarchy
        // walk.
        try {
            return lookupClass(descriptor);
        } catch (Throwable t) {
            return null;
        }
    }

    public final ClassDescriptor lookupClass(String id) {

        try {
            // The id is passed through ClassNameMapper.toClassName before lookup; a failure is
            // rethrown naming both the wanted id and this class.
            return this.classLookup.findClass(ClassNameMapper.toClassName(id));
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("could not find class ID for " + id + " for " + this.name, ex);
        }
    }


    public final MethodInfo[] getDeclaredMethods() {
        ClassInfo classInfo = this.loader.getClassInfo(this);
        // A class with no registered info has no declared methods rather than raising an error.
        if (classInfo == null) {
            return new MethodInfo[0];
        }
        return classInfo.baseInfo.getMethods().toArray(new MethodInfo[0]);
    }


    public final MethodInfo findMethod(String name, String desc) {
        ClassInfo classInfo = this.loader.getClassInfo(this);
        if (classInfo == null) {
            return null;
        }
        // This searches the current version of the class info, while getDeclaredMethods and
        // findMethodInHierarchy read baseInfo.
        return classInfo.getCurrent().findMethod(name, desc);
    }

    /**
     * Walks from this class up through getSuperClass, checking each base method table; the first
     * match wins, so a subclass method hides one in its super class. Classes without ClassInfo are
     * passed over, and the walk throws NoSuchMethodException once no super class can be resolved.
     */
    public final MethodInfo findMethodInHierarchy(String name, String desc) throws NoSuchMethodException {
        ClassDescriptor index = this;
        while (true) {
            ClassInfo data = index.loader.getClassInfo(index);
            MethodInfo bm = data == null ? null : data.baseInfo.findMethod(name, desc);
            if (bm != null)
                return bm;
            index = index.getSuperClass();
            if (index == null)
                throw new NoSuchMethodException("name.(" + desc + ") not found");
        }
    }

}
