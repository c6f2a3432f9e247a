/*
 * Builds and recognizes the generated class, method and field names the reloading runtime uses,
 * and strips markers to recover an original class name. Class names get the markers "$$M$", "$$A$"
 * or "$$R$" followed by a version, or the suffix "$$I". Method names get "__jr_get__",
 * "__jr_set__", "__RS__" or a Constants name joined with '$'. Most recognizers only test whether a
 * marker appears as a prefix, suffix or substring, so any name that happens to contain one counts
 * as generated.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import org.apache.commons.lang3.StringUtils;

public abstract class Conventions
{
    public static boolean isGeneratedClass(String name)
    {
        return isVersionedClassName(name) || isAccessorClassName(name) || isAccessorInterfaceClassName(name);
    }

    /**
     * The versioned marker is checked before the accessor marker, and the cut is made at the first
     * occurrence, so "a.B$$M$3" yields "a.B". Names with only "$$I" or "$$R$" come back unchanged.
     */
    public static String originalClassName(String name)
    {
        if (isVersionedClassName(name))
        {
            return name.substring(0, name.indexOf("$$M$"));
        }
        else if (isAccessorClassName(name))
        {
            return name.substring(0, name.indexOf("$$A$"));
        }
        else return name;
    }

    public static boolean isConstructor(String name)
    {
        return Constants.CONSTRUCTOR_NAME.equals(name);
    }

    /**
     * For example, original "a.B" and version "3" give "a.B$$M$3", which isVersionedClassName and
     * originalClassName both recognize.
     */
    public static String versionedClassName(String original, String version)
    {
        return original + "$$M$" + version;
    }

    public static boolean isVersionedClassName(String name)
    {
        return name.lastIndexOf("$$M$") != -1;
    }

    public static String accessorClassName(String original, String version)
    {
        return original + "$$A$" + version;
    }


    public static boolean isAccessorClassName(String name)
    {
        return name.lastIndexOf("$$A$") != -1;
    }

    public static String renamedClassName(String original, String version)
    {
        return original + "$$R$" + version;
    }

    /**
     * Cuts at the first "$$R$", so "a.B$$R$2" gives "a.B"; a name without the marker is returned
     * as passed.
     */
    public static String getOriginalClassName(String renamed)
    {
        int i = (renamed).indexOf("$$R$");

        if (i != -1) {
            renamed = renamed.substring(0, i);
        }

        return renamed;
    }

    public static boolean isRenamedClassName(String name)
    {
        return name.lastIndexOf("$$R$") != -1;
    }

    public static String accessorInterfaceClassName(String name)
    {
        return name + "$$I";
    }

    public static boolean isAccessorInterfaceClassName(String name)
    {
        return name.endsWith("$$I");
    }

    public static boolean isSuperFieldGetterName(String name)
    {
        return name.startsWith("__jr_get__");
    }

    /**
     * Only desc and name are rewritten; owner keeps its slashes. For example, owner "a/B", desc
     * "I" and name "x" give "__jr_get__a/B$I$x".
     */
    public static String superFieldGetterName(String owner, String desc, String name)
    {
        return "__jr_get__" + owner + "$" + sanitizeForName(desc) + "$" + name.replace('/', '$');
    }

    public static boolean isSuperFieldSetterName(String name)
    {
        return name.startsWith("__jr_set__");
    }

    public static String superFieldSetterName(String owner, String desc, String name)
    {
        return "__jr_set__" + owner + "$" + sanitizeForName(desc) + "$" + name.replace('/', '$');
    }

    public static String staticMethodName(String name)
    {
        return name + "__RS__";
    }

    public static boolean isStaticMethodName(String name)
    {
        return name.endsWith(Constants.VERSIONED_STATIC_METHOD_SUFFIX);
    }

    public static boolean isClinitMethodName(String name)
    {
        return name.equals(Constants.CLASS_REINIT_METHOD_NAME);
    }

    public static boolean isSelectorMethodName(String name)
    {
        return Constants.SELECTOR_METHOD_NAME.equals(name);
    }

    public static boolean isStaticSelectorMethodName(String name)
    {
        return Constants.STATIC_SELECTOR_METHOD_NAME.equals(name);
    }

    /**
     * Slashes in the owner become '$', so owner "a/B" gives the Constants prefix followed by
     * "$a$B"; the recognizer below checks only the prefix.
     */
    public static String superSelectorName(String owner)
    {
        return Constants.SUPER_SELECTOR_METHOD_NAME + "$" + owner.replace('/', '$');
    }

    public static boolean isSuperSelectorMethodName(String name)
    {
        return name.startsWith(Constants.SUPER_SELECTOR_METHOD_NAME);
    }

    public static String initSelectorName(String owner)
    {
        return Constants.INIT_SELECTOR_METHOD_NAME + "$" + owner.replace('/', '$');
    }

    public static boolean isInitSelectorName(String name)
    {
        return name.startsWith(Constants.INIT_SELECTOR_METHOD_NAME);
    }

    public static String privateSelectorName(String owner)
    {
        return Constants.PRIVATE_SELECTOR_METHOD_NAME + "$" + owner.replace('/', '$');
    }

    public static boolean isPrivateSelectorName(String name)
    {
        return name.startsWith(Constants.PRIVATE_SELECTOR_METHOD_NAME);
    }

    public static String fieldsMethodName(String name)
    {
        return Constants.FIELDS_METHOD_NAME + "$" + name.replace('/', '$');
    }

    public static boolean isFieldsMethodName(String name)
    {
        return name.startsWith(Constants.FIELDS_METHOD_NAME);
    }

    /**
     * No separator is added, so name "foo" with desc "(I)V" gives "hasfoo_I_V".
     */
    public static String accessorHasMethodName(String name, String desc)
    {
        return "has" + name + sanitizeForName(desc);
    }

    /**
     * Takes desc as a bare internal name, without the surrounding L and semicolon; "a/E" gives
     * "(La/E;La/E;)La/E;", a descriptor for a method that takes two values of that type and
     * returns one.
     */
    public static String enumFieldCopyMethodDesc(String desc)
    {
        return (new StringBuilder()).append("(L").append(desc).append(";L").append(desc).append(";)L").append(desc).append(";").toString();
    }

    /**
     * Parentheses and spaces become '_', while ';', '/' and '[' become '$'. For example,
     * "(Ljava/lang/String;)V" becomes "_Ljava$lang$String$_V".
     */
    private static String sanitizeForName(String tags)
    {
        return tags.replace('(', '_').replace(')', '_').replace(' ', '_').replace(';', '$').replace('/', '$').replace('[', '$');
    }

    public static boolean isRebelMethod(String name)
    {
        // The final contains("__jr_") test also matches every getter and setter name built above,
        // as well as any other name holding that text.
        return isSuperFieldGetterName(name) || (isSuperFieldSetterName(name)) || (isSuperSelectorMethodName(name)) || (isInitSelectorName(name)) || (isPrivateSelectorName(name)) || Constants.REBEL_METHOD_NAMES.contains(name) || name.contains("__jr_");
    }

    public static boolean isRebelField(String name)
    {
        return Constants.REBEL_FIELD_NAMES.contains(name);
    }

    /**
     * The versioned insert is tried before the accessor insert, and the text after its last
     * occurrence is returned; a name containing neither is rejected with IllegalArgumentException.
     */
    public static String getVersionFromVersionedName(String versionedClassName)
    {
        if (versionedClassName.contains(Constants.VERSIONED_NAME_INSERT)) {
            return StringUtils.substringAfterLast(versionedClassName, Constants.VERSIONED_NAME_INSERT);
        }
        if (versionedClassName.contains(Constants.ACCESSOR_NAME_INSERT)) {
            return StringUtils.substringAfterLast(versionedClassName, Constants.ACCESSOR_NAME_INSERT);
        }
        throw new IllegalArgumentException("not a versioned class!" + versionedClassName);
    }
}
