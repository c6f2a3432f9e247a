/*
 * Converts type names into Class objects and renders reflection members as text taken from the
 * class info in ClassInfoRegistryClient. The print, printf, format and append helpers pass each
 * argument through toString, which sends Method, Field and Constructor instances to per-kind
 * lookups. Each lookup maps the member's declaring class through getDeclaringClass, fetches its
 * RuntimeClassInfo, and falls back to the member's own toString when no info or match exists.
 * lookupHierarchy builds an ordered type set on top of RuntimeClassUtil.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import com.talnolio.jrebel.android.BoxingInfo;
import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.FieldWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicMethodHelper;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reflection utility.
 */
public class ReflectionUtil {

    /**
     * Get hierarchy for an input class.
     * NB! Super classes have precedence over the interfaces.
     *
     * @param clazz class for which to look up the hierarchy
     * @return set of classes for all hierarchy
     */
    public static Set<Class<?>> lookupHierarchy(Class<?> clazz) {
        // first handle the entire class tree
        Collection<Class<?>> hierarchy = RuntimeClassUtil.getSuperFirstHierarchy(clazz);

        // after the super-first list of classes, add the full hierarchy of the interfaces of this class
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        // A direct interface not already in the super-first hierarchy adds its own super-first
        // hierarchy; interfaces already gathered are skipped so their subtrees are not walked
        // twice.
        for (Class<?> ifc : clazz.getInterfaces()) {
            if (!hierarchy.contains(ifc) && !interfaces.contains(ifc)) {
                Collection<Class<?>> extendedIfcs = RuntimeClassUtil.getSuperFirstHierarchy(ifc);
                interfaces.addAll(extendedIfcs);
            }
        }
        // Removing what the hierarchy holds keeps each class once, at its position in the
        // hierarchy appended next.
        interfaces.removeAll(hierarchy);

        // The returned set iterates the extra interfaces first, then the hierarchy in super-first
        // order.
        interfaces.addAll(hierarchy);

        return interfaces;
    }

    /**
     * Keeps order and length; one name that cannot be loaded aborts the whole conversion with a
     * RuntimeException.
     */
    static Class<?>[] toClassTypesFromNames(String[] paramTypes, ClassLoader loader) {
        Class<?>[] result = new Class[paramTypes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ReflectionUtil.toClassType(paramTypes[i], loader);
        }
        return result;
    }

    public static Class<?>[] toClassTypes(Type[] paramTypes, ClassLoader loader) {
        Class<?>[] result = new Class[paramTypes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ReflectionUtil.toClassType(paramTypes[i].getClassName(), loader);
        }
        return result;
    }

    public static Class<?> toClassType(String paramType, ClassLoader loader) {
        // Slash-separated internal names become the dot-separated names Class.forName expects.
        paramType = paramType.replace('/', '.');
        // A one-character result is handled as a primitive descriptor through BoxingInfo, with no
        // class loading.
        String typeDesc = BoxingInfo.getOneLetterTypeDesc(paramType);
        try {
            // primitive type
            if (typeDesc.length() == 1) {
                return BoxingInfo.valueOf(typeDesc).primitiveClass;
            }
            else if (typeDesc.endsWith("[]")) {
                // this is an array, so we need to figure out the correct identifier
                // so Class.forName() can parse it in the end
                // find out nr of arrays
                int ndims = 0;
                // min holds the bracket expected next while scanning right to left, ']' then '[';
                // each completed pair counts one dimension.
                int min = 93; // ]
                // loop backwards to find out what the last ']' wrap ops are
                for (int i = typeDesc.length() - 1; i >= 0; i--) {
                    char c = typeDesc.charAt(i);
                    if (c == min) {
                        if (min == 91) {
                            ndims++;
                            min = 93; // ]
                        }
                        else {
                            min = 91; // [
                        }
                    }
                    else {
                        // The first character that is not the expected bracket ends the scan, so
                        // only trailing pairs count.
                        break;
                    }
                }
                StringBuilder nameBld = new StringBuilder();
                // Each dimension is two characters, hence ndims << 1; for java.lang.String[][]
                // ndims is 2, cname is java.lang.String, and the built name is
                // [[Ljava.lang.String;.
                String cname = typeDesc.substring(0, typeDesc.length()-(ndims << 1));
                for (int i = 0; i < ndims; i++) {
                    nameBld.append('[');
                }
                if (!BoxingInfo.isPrimitive(cname)) {
                    nameBld.append('L');
                    nameBld.append(cname);
                    nameBld.append(';');
                }
                else {
                    nameBld.append(BoxingInfo.getOneLetterTypeDesc(cname));
                }
                // false loads the class without running its static initializers.
                return Class.forName(nameBld.toString(), false, loader);
            }
            else {
                return Class.forName(typeDesc, false, loader);
            }
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When the declaring class name passes Conventions.isVersionedClassName, the name from
     * Conventions.originalClassName is loaded through the same loader and returned; a load failure
     * becomes a RuntimeException. Other classes are returned unchanged.
     */
    @IntegrationHook
    public static Class<?> getDeclaringClass(Member member) {
        Class<?> clazz = member.getDeclaringClass();
        if (Conventions.isVersionedClassName(clazz.getName())) {
            String originalName = Conventions.originalClassName(clazz.getName());
            try {
                return clazz.getClassLoader().loadClass(originalName);
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException("unable to load proxy class in getDeclaringClass for class " + clazz);
            }
        }
        return clazz;
    }

    public static void print(PrintStream printStream, Object obj) {
        printStream.print(toString(obj));
    }

    public static void println(PrintStream printStream, Object obj) {
        printStream.println(toString(obj));
    }

    /**
     * Every argument reaches printf as a String or null, so %s on a Method, Field or Constructor
     * prints its registry description; the other printf and format overloads convert the same way.
     */
    public static PrintStream printf(PrintStream printStream, String format, Object[] args) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = ReflectionUtil.toString(args[i]);
        }
        return printStream.printf(format, result);
    }

    public static PrintStream printf(PrintStream printStream, Locale locale, String format, Object[] args) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = ReflectionUtil.toString(args[i]);
        }
        return printStream.printf(locale, format, result);
    }

    public static PrintStream format(PrintStream printStream, String format, Object[] args) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = ReflectionUtil.toString(args[i]);
        }
        return printStream.format(format, result);
    }

    public static PrintStream format(PrintStream printStream, Locale locale, String format, Object[] args) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = ReflectionUtil.toString(args[i]);
        }
        return printStream.format(locale, format, result);
    }

    public static StringBuilder append(StringBuilder stringBuilder, Object obj) {
        return stringBuilder.append(toString(obj));
    }

    /**
     * True for any Member, the only kind toString may render differently from its own toString.
     */
    public static boolean handleToString(Object obj) {
        return Member.class.isInstance(obj);
    }

    /**
     * Null stays null instead of becoming "null"; Members other than the three handled kinds use
     * their own toString.
     */
    public static String toString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Member) {
            if (obj instanceof Method) {
                return getMethodToString((Method) obj);
            }
            else if (obj instanceof Field) {
                return getFieldToString((Field) obj);
            }
            else if (obj instanceof Constructor) {
                return getConstructorToString((Constructor<?>) obj);
            }
        }
        return obj.toString();
    }

    /**
     * A wrapper from DynamicMethodHelper wins; otherwise the first declared registry method
     * matching name, return type name and parameter names supplies the text, with m.toString() as
     * the fallback.
     */
    public static String getMethodToString(Method m) {
        MethodWrapper mw = DynamicMethodHelper.getWrapper(m);
        if (mw != null) {
            return mw.toString();
        }
        Class<?> clazz = getDeclaringClass(m);
        RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().getClassInfo(clazz);
        if (classInfo == null || classInfo.reflectionInfo == null) {
            return m.toString();
        }
        for (MethodWrapper method : classInfo.reflectionInfo.getDeclaredMethods()) {
            if (m.getName().equals(method.getName())) {
                if (method.getReturnType().equals(m.getReturnType().getName())) {
                    // Judged from the unmapped declaring class: a name containing "$$M$" on a
                    // method whose name lacks "__RS" means m has a leading parameter the registry
                    // list lacks.
                    boolean hasThis = m.getDeclaringClass().getName().contains("$$M$") && !m.getName().contains("__RS");
                    if (matchesParameterTypes(hasThis, m.getParameterTypes(), method.getArgumentTypes())) {
                        return method.toString();
                    }
                }
            }
        }
        return m.toString();
    }

    /**
     * Matches on name alone; the first declared field with that name is used.
     */
    public static String getFieldToString(Field f) {
        Class<?> clazz = getDeclaringClass(f);
        RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().getClassInfo(clazz);
        if (classInfo == null || classInfo.reflectionInfo == null) {
            return f.toString();
        }
        for (FieldWrapper field : classInfo.reflectionInfo.getDeclaredFields()) {
            if (field.getName().equals(f.getName())) {
                return field.toString();
            }
        }
        return f.toString();
    }

    public static String getConstructorToString(Constructor<?> c) {
        Class<?> clazz = getDeclaringClass(c);
        RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().getClassInfo(clazz);
        if (classInfo == null) {
            return c.toString();
        }
        return c.toString();
    }

    /**
     * With hasThis the reflected array must be one longer and its first entry is ignored:
     * reflected (Foo, String) against registry (java.lang.String) compares only java.lang.String.
     * Two empty arrays match even with hasThis set.
     */
    private static boolean matchesParameterTypes(boolean hasThis, Class<?>[] parameterTypes, String[] params) {
        if (parameterTypes.length == 0 && params.length == 0) {
            return true;
        }
        if (parameterTypes.length != params.length + (hasThis ? 1 : 0)) {
            return false;
        }
        if (!hasThis) {
            for (int i = 0; i < parameterTypes.length; i++) {
                if (!parameterTypes[i].getName().equals(params[i])) {
                    return false;
                }
            }
        }
        else {
            // the first parameter is the instance, so the names are shifted by one
            for (int i = 1; i < parameterTypes.length; i++) {
                String param = params[i-1];
                // Only in the shifted case is a one-character name turned into its primitive class
                // name before comparing.
                if (param.length() == 1) {
                    param = BoxingInfo.valueOf(param).primitiveClass.getName();
                }
                if (!parameterTypes[i].getName().equals(param)) {
                    return false;
                }
            }
        }
        return true;
    }

}
