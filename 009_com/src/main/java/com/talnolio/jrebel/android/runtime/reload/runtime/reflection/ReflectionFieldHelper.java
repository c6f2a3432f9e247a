/*
 * Routes reflective field lookup and field access through runtime class info, so classes whose
 * shape changed after a reload still report and expose their current fields. Lookups ask
 * ClassInfoRegistryClient for a RuntimeClassInfo. They fall back to plain java.lang.reflect when
 * that info or its reflectionInfo is absent, or when the class name is mapped and still at version
 * 0. Otherwise FieldWrapper entries are turned into Field objects, found either on the class
 * itself or on the versioned class loaded by its ProxyClassManager. Reads and writes first check
 * access against the calling class, then use either the Field directly or, for fields declared on
 * versioned classes, the JrFields holder reached through generated accessors. The only shared
 * state is accessOverrides, written by the setAccessible hook and read by every access check.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import com.talnolio.jrebel.android.ClassNameMapper;
import com.talnolio.jrebel.android.BoxingInfo;
import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.FieldWrapper;
import com.talnolio.jrebel.android.runtime.reflect.TypeUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.JrFields;
import com.talnolio.jrebel.android.runtime.reload.runtime.ProxyClassManager;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelClassLoaderUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * All members are static; each hook takes the arguments of the Field or Class method it stands in
 * for, with the receiver moved to the first parameter.
 */
public class ReflectionFieldHelper {

  /*
  Fields that were explicitly made inaccessible via setAccessible(false). Weak keys let
  the entries go away once a Field instance is no longer referenced.
   */
  private static final Map<Field, Boolean> accessOverrides = new WeakHashMap<>();

  @IntegrationHook
  public static Class<?> getDeclaringClass(Field field) {
    return ReflectionUtil.getDeclaringClass(field);
  }

  @IntegrationHook
  public static Field[] getDeclaredFields(Class<?> clazz) {
    RuntimeClassInfo info;
    // The assignment and both null checks share one condition; with no registered info, or info
    // without reflection data, the platform's answer is returned unchanged.
    if ((info = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz)) == null || info.reflectionInfo == null) {
      return clazz.getDeclaredFields();
    }
    // A mapped class at version 0 has not been reloaded, so its real fields are current and only
    // the runtime's own fields need hiding.
    if (ClassNameMapper.isMapped(clazz.getName()) && info.version == 0) {
      return filterInternalFields(clazz.getDeclaredFields());
    }
    // Reloaded case: the recorded declarations are the source of truth, and each is resolved to a
    // live Field, which may belong to the versioned class rather than to clazz.
    return toFieldList(info.reflectionInfo.getDeclaredFields(), clazz).toArray(new Field[0]);
  }

  /**
   * Drops every field whose name contains __JR_ and every field named serialVersionUID, keeping
   * the original order; for example [a, __JR_x, serialVersionUID, b] becomes [a, b].
   */
  private static Field[] filterInternalFields(Field[] fields) {
    List<Field> f = new ArrayList<>();
    for (Field field : fields) {
      if (!field.getName().contains("__JR_") && !field.getName().equals("serialVersionUID")) {
        f.add(field);
      }
    }
    return f.toArray(new Field[0]);
  }

  @IntegrationHook
  public static Field getDeclaredField(Class<?> clazz, String name) throws NoSuchFieldException {
    // Makes the same three-way choice as getDeclaredFields, but for a single name.
    RuntimeClassInfo info;
    if ((info = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz)) == null || info.reflectionInfo == null) {
      return clazz.getDeclaredField(name);
    }
    // Here the real declared field is returned as is, without the name filter that
    // getDeclaredFields applies.
    if (ClassNameMapper.isMapped(clazz.getName()) && info.version == 0) {
      return clazz.getDeclaredField(name);
    }
    // Linear search by name over the recorded declarations only; the first match wins, and a name
    // missing from the recorded list fails even if the loaded class still declares it.
    for (FieldWrapper fw : info.reflectionInfo.getDeclaredFields()) {
      if (fw.getName().equals(name)) {
        return resolveField(fw, clazz);
      }
    }
    throw new NoSuchFieldException(clazz.getName() + "." + name);
  }

  @IntegrationHook
  public static Field[] getFields(Class<?> clazz) {
    RuntimeClassInfo info;
    if ((info = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz)) == null || info.reflectionInfo == null) {
      return clazz.getFields();
    }
    // Unreloaded mapped classes answer with their real public fields, minus the internal ones.
    if (ClassNameMapper.isMapped(clazz.getName()) && info.version == 0) {
      return filterInternalFields(clazz.getFields());
    }
    // accumulate all public fields in hierarchy
    Set<Class<?>> hierarchy = ReflectionUtil.lookupHierarchy(clazz);
    List<Field> fields = new ArrayList<>();
    for (Class c : hierarchy) {
      RuntimeClassInfo classInfo;
      // This uses getClassInfo rather than resolveClassInfo; a class without reflection data falls
      // through to its real public declared fields.
      if ((classInfo = ClassInfoRegistryClient.getInstance().getClassInfo(c)) != null && classInfo.reflectionInfo != null) {
        fields.addAll(toFieldList(filterPublicWrappers(classInfo.reflectionInfo.getDeclaredFields()), c));
      } else {
        // no class info: take the public declared fields directly
        final Field[] all = c.getDeclaredFields();
        for (Field field : all) {
          if (Modifier.isPublic(field.getModifiers())) {
            fields.add(field);
          }
        }
      }
    }
    return fields.toArray(new Field[0]);
  }

  @IntegrationHook
  public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
    RuntimeClassInfo info;
    if ((info = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz)) == null || info.reflectionInfo == null) {
      return clazz.getField(name);
    }
    if (ClassNameMapper.isMapped(clazz.getName()) && info.version == 0) {
      return clazz.getField(name);
    }
    // Because this goes through getFields, the name is matched against the public fields of the
    // whole hierarchy, and if several classes declare the name, the first one in that list is
    // returned.
    for (Field field : getFields(clazz)) {
        if (field.getName().equals(name)) {
          return field;
        }
    }
    throw new NoSuchFieldException(clazz + "." + name);
  }

  private static List<Field> toFieldList(List<FieldWrapper> fieldWrappers, Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    for (FieldWrapper fw : fieldWrappers) {
      fields.add(resolveField(fw, clazz));
    }
    return fields;
  }

  /**
   * A wrapper marked original names a field still present on clazz. Any other wrapper is looked up
   * on the class returned by loadManaged of the class manager, which is found through the
   * RebelRuntime of clazz's loader.
   */
  private static Field resolveField(FieldWrapper fw, Class<?> clazz) {
    try {
      if (fw.isOriginal()) {
        return clazz.getDeclaredField(fw.getName());
      } else {
        ProxyClassManager manager = RebelClassLoaderUtil.getRebelRuntime(clazz.getClassLoader()).getClassManager(clazz.getName());
        // No manager for this class name means there is no versioned class to consult, so null is
        // returned.
        if (manager == null) {
          return null;
        }
        Class<?> versionedClazz = manager.loadManaged();
        return versionedClazz.getDeclaredField(fw.getName());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  @IntegrationHook
  public static Object get(Field field, Object obj) throws IllegalAccessException {
    Class<?> fieldDeclaringClass = field.getDeclaringClass();
    // The caller is located through the declaring class's loader, and it is what checkAccess
    // compares against.
    Class<?> callerClass = ReflectionClassHelper
            .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

    // Fields already marked accessible skip the visibility rules entirely.
    if (!field.isAccessible()) {
      checkAccess(field, callerClass);
    }

    // Modifiers come from getModifiers, so a field whose recorded access changed on reload is
    // judged by its new modifiers.
    int modifiers = getModifiers(field);
    String typeName = field.getType().getName();
    // A type counts as primitive when the one-letter descriptor lookup returns something other
    // than the type name it was given.
    boolean isReturnTypePrimitive = !BoxingInfo.getOneLetterTypeDesc(typeName).equals(typeName);
    boolean isImmutableStatic = Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers);
    boolean fieldModified = false;
    // A static final primitive may be a constant that the old class still carries. If the class
    // manager reports the class as modified, the class is reloaded and reinitialized first, so the
    // read below sees the new version.
    if (isReturnTypePrimitive && isImmutableStatic) {
      ClassLoader classLoader = fieldDeclaringClass.getClassLoader();
      RebelRuntime rebelRuntime = RebelClassLoaderUtil.getRebelRuntime(classLoader);
      // The manager is looked up under the original name, which also covers a field that belongs
      // to a versioned class.
      String cn = Conventions.originalClassName(fieldDeclaringClass.getName());
      ProxyClassManager manager = rebelRuntime != null ?  rebelRuntime.getClassManager(cn) : null;
      if (manager != null && manager.isModified()) {
        fieldModified = true;
        manager.reloadClass();
        manager.reinitClass();
      }
    }

    // constants of a reloaded interface are read through the runtime's field holder
    boolean isInterface = field.getDeclaringClass().isInterface();
    // Fields of versioned classes, and constants of a modified interface, are read from the
    // JrFields holder instead of the Field itself.
    if (Conventions.isVersionedClassName(fieldDeclaringClass.getName()) || (fieldModified && isInterface)) {
      return getValue(obj, field);
    }

    // Access is forced on only for this read and the previous flag is restored afterwards;
    // Field.setAccessible is called directly, so accessOverrides is not touched.
    boolean tempAccessible = field.isAccessible();
    field.setAccessible(true);
    Object val = field.get(obj);
    field.setAccessible(tempAccessible);
    return val;
  }

  /**
   * Reads from the JrFields holder with the typed getter chosen by the sort of the field's type.
   * The key is the field name followed by its type descriptor, so two fields with the same name
   * but different types never share a slot.
   */
  public static Object getValue(Object obj, Field field) {
    JrFields fieldsHolder = getFieldsHolder(obj, field);
    String fieldKey = field.getName() + Type.getDescriptor(field.getType());
    Type type = Type.getType(field.getType());
    // Sorts 1 to 8 use the primitive getters and return boxed results; sorts 9 and 10 use the
    // untyped get, and any other sort is rejected.
    switch (type.sort) {
      case 1: // boolean
        return fieldsHolder.getBoolean(fieldKey);
      case 2: // char
        return fieldsHolder.getChar(fieldKey);
      case 3: // byte
        return fieldsHolder.getByte(fieldKey);
      case 4: // short
        return fieldsHolder.getShort(fieldKey);
      case 5: // int
        return fieldsHolder.getInt(fieldKey);
      case 6: // float
        return fieldsHolder.getFloat(fieldKey);
      case 7: // long
        return fieldsHolder.getLong(fieldKey);
      case 8: // double
        return fieldsHolder.getDouble(fieldKey);
      case 9:
      case 10:
        return fieldsHolder.get(fieldKey);
      default:
        throw new IllegalStateException("A new primitive type was added to Java language???");
    }
  }

  @IntegrationHook
  public static void set(Field field, Object obj, Object val) throws IllegalAccessException {
    Class<?> fieldDeclaringClass = field.getDeclaringClass();
    Class<?> callerClass = ReflectionClassHelper
            .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

    if (!field.isAccessible()) {
      checkAccess(field, callerClass);
    }

    // Unlike get, a write never reloads a modified class first. Versioned declaring classes write
    // to the holder; others set the Field directly, with access forced on only for the call.
    if (Conventions.isVersionedClassName(fieldDeclaringClass.getName())) {
      setValue(obj, val, field);
    } else {
      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      field.set(obj, val);
      field.setAccessible(tempAccessible);
    }
  }

  public static void setValue(Object obj, Object val, Field field) {
    // Only non-null values for primitive fields are converted; a null, or any value for a
    // reference field, is stored unchanged.
    if (val != null && field.getType().isPrimitive()) {
      val = TypeUtil.boxToPrimitiveType(val, field.getType());
      // A null result from boxToPrimitiveType means the value cannot be converted to the field's
      // type, which is reported as an IllegalArgumentException.
      if (val == null) {
        throw new IllegalArgumentException("argument type mismatch");
      }
    }
    JrFields fieldsHolder = getFieldsHolder(obj, field);
    // The key is built exactly as in getValue, so a value written here is the one getValue reads
    // back.
    String fieldKey = field.getName() + Type.getDescriptor(field.getType());
    fieldsHolder.set(fieldKey, val);
  }

  /**
   * Always works on the original class: a versioned declaring class is swapped for the class of
   * its original name, loaded from the same loader.
   */
  private static JrFields getFieldsHolder(Object obj, Field field) {
    try {
      Class<?> declaringClass = field.getDeclaringClass();
      if (Conventions.isVersionedClassName(declaringClass.getName())) {
        String originalName = Conventions.originalClassName(declaringClass.getName());
        declaringClass = declaringClass.getClassLoader().loadClass(originalName);
      }
      JrFields fieldsHolder;
      try {
        Method fieldsMethod;
        // Interfaces keep their holder in a static field named __JR_STATIC_FIELDS__, which is read
        // without forcing access; classes expose a no-argument static method of that name for
        // static fields.
        if (Modifier.isInterface(declaringClass.getModifiers())) {
          Field f = declaringClass.getDeclaredField("__JR_STATIC_FIELDS__");
          fieldsHolder = (JrFields) f.get(null);
        } else if (Modifier.isStatic(field.getModifiers())) {
          fieldsMethod = declaringClass.getDeclaredMethod("__JR_STATIC_FIELDS__");
          fieldsMethod.setAccessible(true);
          fieldsHolder = (JrFields) fieldsMethod.invoke(null);
        } else {
          // Instance fields use a per-class method whose name Conventions derives from the
          // slash-separated class name; it is invoked on obj, so obj must be an instance of that
          // class.
          String methodName = declaringClass.getName().replace('.', '/');
          methodName = Conventions.fieldsMethodName(methodName);
          fieldsMethod = declaringClass.getDeclaredMethod(methodName);
          fieldsMethod.setAccessible(true);
          fieldsHolder = (JrFields) fieldsMethod.invoke(obj);
        }
        return fieldsHolder;
      } catch (Exception ex) {
        throw ex;
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @IntegrationHook
  public static int getModifiers(Field field) {
    FieldWrapper wrapper;
    // The access flags recorded for the reloaded declaration take priority over those of the
    // loaded Field.
    if ((wrapper = getFieldWrapper(field)) != null) {
      return wrapper.getAccess();
    }
    return field.getModifiers();
  }

  /**
   * Returns the recorded FieldWrapper that matches the field by name and type, or null when the
   * class has no reflection data or nothing matches.
   */
  public static FieldWrapper getFieldWrapper(Field field) {
    Class<?> c = field.getDeclaringClass();
    // Names containing $$M$ are treated as versioned classes and mapped back to the original
    // class, whose class info holds the wrappers; if that class cannot be loaded, the result is an
    // IllegalStateException.
    if (c.getName().contains("$$M$")) {
      try {
        c = field.getDeclaringClass().getClassLoader().loadClass(Conventions.originalClassName(c.getName()));
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("no proxy found for versioned class " + c.getName());
      }
    }
    RuntimeClassInfo info;
    if ((info = ClassInfoRegistryClient.getInstance().resolveClassInfo(c)) == null || info.reflectionInfo == null) {
      return null;
    }
    List<FieldWrapper> wrappers = info.reflectionInfo.getDeclaredFields();
    ClassLoader classLoader = c.getClassLoader();
    for (FieldWrapper wrapper : wrappers) {
      if (field.getName().equals(wrapper.getName())) {
        BoxingInfo boxingInfo = null;
        try {
          // If valueOf throws on the wrapper's type, the field's own type name is used instead,
          // and the check below then only asks whether that name resolves to the same Class in c's
          // loader.
          boxingInfo = BoxingInfo.valueOf(wrapper.getType());
        } catch (Exception ignored) {}
        String[] names = new String[]{boxingInfo == null ? field.getType().getName() : boxingInfo.className};
        // Because the resolved type must equal field.getType(), a wrapper with the same name but a
        // different type is skipped.
        if (ReflectionUtil.toClassTypesFromNames(names, classLoader)[0] == field.getType()) {
          return wrapper;
        }
      }
    }
    return null;
  }

  @IntegrationHook
  public static int getInt(Field field, Object obj) throws IllegalAccessException {
    Class<?> type = field.getType();
    // Accepted types follow widening to int (char, short, byte and int); any other type is an
    // IllegalArgumentException before any access check.
    if ((type == char.class || type == int.class || type == short.class || type == byte.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        // Holder values are boxed, so numbers are converted with intValue and a character gives
        // its code; for example, a stored 'A' yields 65.
        Object value = getValue(obj, field);
        if (value instanceof Number) {
          return ((Number) value).intValue();
        }
        if (value instanceof Character) {
          return ((Character) value).charValue();
        }
        return (Integer) value;
      }

      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      int val = field.getInt(obj);
      field.setAccessible(tempAccessible);
      return val;
    }
    throw new IllegalArgumentException("method getInt expects field of type int but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static void setInt(Field field, Object obj, int val) throws IllegalAccessException {
    Class<?> type = field.getType();
    // An int may be stored into int, long, float or double fields; for versioned classes, setValue
    // then converts the boxed Integer to the field's primitive type through TypeUtil.
    if ((type == double.class || type == float.class || type == int.class || type == long.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        setValue(obj, val, field);
      } else {
        boolean tempAccessible = field.isAccessible();
        field.setAccessible(true);
        field.setInt(obj, val);
        field.setAccessible(tempAccessible);
      }
      return;
    }
    throw new IllegalArgumentException("method setInt expects field of type int but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static boolean getBoolean(Field field, Object obj) throws IllegalAccessException {
    Class<?> type = field.getType();
    if (type == boolean.class) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        // getValue returns the boolean getter's result boxed, and the cast unboxes it.
        return (Boolean) getValue(obj, field);
      }

      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      boolean val = field.getBoolean(obj);
      field.setAccessible(tempAccessible);
      return val;
    }
    throw new IllegalArgumentException("method getBoolean expects field of type boolean but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static void setBoolean(Field field, Object obj, boolean val) throws IllegalAccessException {
    Class<?> type = field.getType();
    if (type == boolean.class) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        setValue(obj, val, field);
      } else {
        boolean tempAccessible = field.isAccessible();
        field.setAccessible(true);
        field.setBoolean(obj, val);
        field.setAccessible(tempAccessible);
      }
      return;
    }
    throw new IllegalArgumentException("method setBoolean expects field of type boolean but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static char getChar(Field field, Object obj) throws IllegalAccessException {
    Class<?> type = field.getType();
    if (type == char.class) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        return (Character) getValue(obj, field);
      }

      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      char val = field.getChar(obj);
      field.setAccessible(tempAccessible);
      return val;
    }
    throw new IllegalArgumentException("method getChar expects field of type char but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static void setChar(Field field, Object obj, char val) throws IllegalAccessException {
    Class<?> type = field.getType();
    // A char is accepted for char fields and for the wider int, long, float and double fields.
    if ((type == char.class || type == double.class || type == float.class || type == int.class || type == long.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        setValue(obj, val, field);
      } else {
        boolean tempAccessible = field.isAccessible();
        field.setAccessible(true);
        field.setChar(obj, val);
        field.setAccessible(tempAccessible);
      }
      return;
    }
    throw new IllegalArgumentException("method setChar expects field of type char but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static byte getByte(Field field, Object obj) throws IllegalAccessException {
    Class<?> type = field.getType();
    if (type == byte.class) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        return (Byte) getValue(obj, field);
      }

      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      byte val = field.getByte(obj);
      field.setAccessible(tempAccessible);
      return val;
    }
    throw new IllegalArgumentException("method getByte expects field of type byte but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static void setByte(Field field, Object obj, byte val) throws IllegalAccessException {
    Class<?> type = field.getType();
    // A byte widens to every numeric type, so all types except char and boolean are accepted.
    if ((type == byte.class || type == float.class || type == double.class || type == int.class || type == long.class || type == short.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        setValue(obj, val, field);
      } else {
        boolean tempAccessible = field.isAccessible();
        field.setAccessible(true);
        field.setByte(obj, val);
        field.setAccessible(tempAccessible);
      }
      return;
    }
    throw new IllegalArgumentException("method setByte expects field of type byte but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static short getShort(Field field, Object obj) throws IllegalAccessException {
    Class<?> type = field.getType();
    // Only short and byte widen to short; a value from the holder that is a Number is converted by
    // shortValue.
    if ((type == short.class || type == byte.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        Object value = getValue(obj, field);
        if (value instanceof Number) {
          return ((Number) value).shortValue();
        }
        return (Short) value;
      }

      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      short val = field.getShort(obj);
      field.setAccessible(tempAccessible);
      return val;
    }
    throw new IllegalArgumentException("method getShort expects field of type short but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static void setShort(Field field, Object obj, short val) throws IllegalAccessException {
    Class<?> type = field.getType();
    if ((type == short.class || type == double.class || type == float.class || type == int.class || type == long.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        setValue(obj, val, field);
      } else {
        boolean tempAccessible = field.isAccessible();
        field.setAccessible(true);
        field.setShort(obj, val);
        field.setAccessible(tempAccessible);
      }
      return;
    }
    throw new IllegalArgumentException("method setShort expects field of type short but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static long getLong(Field field, Object obj) throws IllegalAccessException {
    Class<?> type = field.getType();
    // Every integral type, char included, widens to long; a char value converts to its code.
    if ((type == char.class || type == int.class || type == long.class || type == short.class || type == byte.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        Object value = getValue(obj, field);
        if (value instanceof Number) {
          return ((Number) value).longValue();
        }
        if (value instanceof Character) {
          return ((Character) value).charValue();
        }
        return (Long) value;
      }

      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      long val = field.getLong(obj);
      field.setAccessible(tempAccessible);
      return val;
    }
    throw new IllegalArgumentException("method getLong expects field of type long but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static void setLong(Field field, Object obj, long val) throws IllegalAccessException {
    Class<?> type = field.getType();
    // A long can only be stored into long, float or double fields.
    if ((type == double.class || type == float.class || type == long.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        setValue(obj, val, field);
      } else {
        boolean tempAccessible = field.isAccessible();
        field.setAccessible(true);
        field.setLong(obj, val);
        field.setAccessible(tempAccessible);
      }
      return;
    }
    throw new IllegalArgumentException("method setLong expects field of type long but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static float getFloat(Field field, Object obj) throws IllegalAccessException {
    Class<?> type = field.getType();
    // All integral types, char and float are accepted; a long or int converted by floatValue can
    // lose precision, just as ordinary widening does.
    if ((type == float.class || type == char.class || type == int.class || type == long.class || type == short.class || type == byte.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        Object value = getValue(obj, field);
        if (value instanceof Number) {
          return ((Number) value).floatValue();
        }
        if (value instanceof Character) {
          return ((Character) value).charValue();
        }
        return (Float) value;
      }

      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      float val = field.getFloat(obj);
      field.setAccessible(tempAccessible);
      return val;
    }
    throw new IllegalArgumentException("method getFloat expects field of type float but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static void setFloat(Field field, Object obj, float val) throws IllegalAccessException {
    Class<?> type = field.getType();
    // A float can only be stored into float or double fields.
    if ((type == double.class || type == float.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        setValue(obj, val, field);
      } else {
        boolean tempAccessible = field.isAccessible();
        field.setAccessible(true);
        field.setFloat(obj, val);
        field.setAccessible(tempAccessible);
      }
      return;
    }
    throw new IllegalArgumentException("method setFloat expects field of type float but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static double getDouble(Field field, Object obj) throws IllegalAccessException {
    Class<?> type = field.getType();
    // Every numeric primitive and char widen to double, so only boolean and reference fields are
    // refused.
    if ((type == double.class || type == float.class || type == char.class || type == int.class || type == long.class || type == short.class || type == byte.class)) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        Object value = getValue(obj, field);
        if (value instanceof Number) {
          return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
          return ((Character) value).charValue();
        }
        return (Double) value;
      }

      boolean tempAccessible = field.isAccessible();
      field.setAccessible(true);
      double val = field.getDouble(obj);
      field.setAccessible(tempAccessible);
      return val;
    }
    throw new IllegalArgumentException("method getDouble expects field of type double but got " + field.getName() + " with type " + field.getType());
  }

  @IntegrationHook
  public static void setDouble(Field field, Object obj, double val) throws IllegalAccessException {
    Class<?> type = field.getType();
    // Only double fields can take a double value.
    if (type == double.class) {
      Class<?> callerClass = ReflectionClassHelper
              .getCurrentCallerClass(field.getDeclaringClass().getClassLoader());

      if (!field.isAccessible()) {
        checkAccess(field, callerClass);
      }

      if (Conventions.isVersionedClassName(field.getDeclaringClass().getName())) {
        setValue(obj, val, field);
      } else {
        boolean tempAccessible = field.isAccessible();
        field.setAccessible(true);
        field.setDouble(obj, val);
        field.setAccessible(tempAccessible);
      }
      return;
    }
    throw new IllegalArgumentException("method setDouble expects field of type double but got " + field.getName() + " with type " + field.getType());
  }

  /**
   * Applies Java's visibility rules for fields against callerType, using the modifiers from
   * getModifiers. A field recorded in accessOverrides is refused outright, whatever its modifiers.
   */
  private static void checkAccess(Field field, Class<?> callerType) throws IllegalAccessException {
    Class<?> type = field.getDeclaringClass();
    if (accessOverrides.containsKey(field)) {
      throw new IllegalAccessException("cannot access inaccessible field " + ReflectionUtil.toString(field));
    }
    // A versioned declaring class is replaced by its original class, so the class and package
    // comparisons below use the original.
    if (type.getName().contains("$$M$")) {
      try {
        type = type.getClassLoader().loadClass(Conventions.originalClassName(type.getName()));
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("proxy class not found for versioned class " + type.getName());
      }
    }

    // Private access requires the caller to be exactly the declaring class; a nested class of it
    // is refused.
    boolean isDeclaringClass = type == callerType;
    Package declPackage = type.getPackage();
    Package packageInfo = callerType.getPackage();
    // Two null packages count as equal; a null on only one side never does.
    boolean arePackagesEqual = packageInfo == null ? declPackage == null : declPackage == null ? false : packageInfo.equals(declPackage);
    // Protected access passes for subclasses of the declaring class, tested with isAssignableFrom
    // and without looking at obj's type, or for callers in the same package.
    boolean isAssignable = type.isAssignableFrom(callerType);
    int m = getModifiers(field);
    if (Modifier.isPrivate(m)) {
      if (!isDeclaringClass) {
        throw new IllegalAccessException("cannot access field " + ReflectionUtil.toString(field) + " with private access");
      }
    } else if (Modifier.isProtected(m)) {
      if (!isAssignable && !arePackagesEqual) {
        throw new IllegalAccessException("cannot access field " + ReflectionUtil.toString(field) + " with protected access");
      }
    } else if (!Modifier.isPublic(m) && !arePackagesEqual) { // it's package private then
      throw new IllegalAccessException("cannot access field " + ReflectionUtil.toString(field) + " with package private access");
    }
  }

  @IntegrationHook
  public static void setAccessible(Field field, boolean value) {
    // Sets the real flag and keeps accessOverrides in step: false records the field so that
    // checkAccess later refuses it, and true clears the record.
    field.setAccessible(value);
    if (!value) {
      accessOverrides.put(field, value);
    } else {
      accessOverrides.remove(field);
    }
  }

  @IntegrationHook
  public static int getModifiers(Member member) {
    // Dispatches by member kind so fields and methods report their recorded modifiers; any other
    // Member reports its own.
    if (member instanceof Field) return getModifiers((Field) member);
    else if (member instanceof Method) return ReflectionMethodHelper.getModifiers((Method) member);
    else return member.getModifiers();
  }

  /**
   * Keeps the wrappers whose recorded access is public, in their original order, so that getFields
   * honors visibility as changed by a reload.
   */
  private static List<FieldWrapper> filterPublicWrappers(List<FieldWrapper> wrappers) {
    List<FieldWrapper> r = new ArrayList<>();
    for (FieldWrapper wrapper : wrappers) {
      if (Modifier.isPublic(wrapper.getAccess())) {
        r.add(wrapper);
      }
    }
    return r;
  }

  /**
   * Casting to the erased type variable lets the compiler accept throwing any Throwable without
   * declaring it; the RuntimeException return type lets callers write throw sneakyThrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
