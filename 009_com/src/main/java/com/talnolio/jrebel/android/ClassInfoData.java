package com.talnolio.jrebel.android;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Table;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One version of a class as read from its class file: access, names, members and their annotations
 * (annotation tables are keyed by the member's index).
 */
public final class ClassInfoData implements Serializable {
  public final int version;
  public final int access;
  public final String internalName;
  public final String name;
  public final String className;
  public final String superInternalName;
  public final String superName;
  public final String[] interfaces;
  public final boolean hasStaticInitializer;
  public final boolean hasClinit;
  /** Access flags of the inner classes by name, and the serialVersionUID field's value, for the device runtime. */
  public final Map<String, Integer> innerAccess;
  public final Long serialVersionUID;
  private final List<FieldInfo> fields;
  private final List<MethodInfo> methods;
  private final List<MethodInfo> constructors;
  public final List<AnnotationInfo> annotations;
  public final ListMultimap<Integer, AnnotationInfo> methodAnnotations;
  public final ListMultimap<Integer, AnnotationInfo> fieldAnnotations;
  public final Table<Integer, Integer, List<AnnotationInfo>> parameterAnnotations;
  public final Map<Integer, AnnotationInfo> annotationDefaults;

  private ClassInfoData(MemberTable table) {
    version = table.version;
    access = table.access;
    internalName = table.name;
    name = table.name;
    className = table.name;
    superInternalName = table.superName == null ? "" : table.superName;
    superName = table.superName;
    annotations = new ArrayList<AnnotationInfo>(table.annotations);
    interfaces = table.interfaces == null ? new String[0] : table.interfaces.clone();
    hasStaticInitializer = table.hasStaticInitializer;
    hasClinit = table.hasStaticInitializer;
    innerAccess = new HashMap<String, Integer>(table.innerAccess);
    serialVersionUID = table.serialVersionUID;
    fields = new ArrayList<FieldInfo>(table.fields);
    methods = new ArrayList<MethodInfo>(table.methods);
    constructors = new ArrayList<MethodInfo>(table.constructors);
    methodAnnotations = ArrayListMultimap.create(table.methodAnnotations);
    fieldAnnotations = ArrayListMultimap.create(table.fieldAnnotations);
    parameterAnnotations = HashBasedTable.create(table.parameterAnnotations);
    annotationDefaults = new HashMap<Integer, AnnotationInfo>(table.annotationDefaults);
  }

  /** The class name in dotted form. */
  public String getName() {
    return internalName.replace('/', '.');
  }

  /** The super class name in dotted form. */
  public String getSuperName() {
    return superInternalName.replace('/', '.');
  }

  /** The members are read when the class file is: nothing is left to resolve. */
  public ClassInfoData resolve() {
    return this;
  }

  public Collection<FieldInfo> fields() {
    return Collections.unmodifiableList(fields);
  }

  public Collection<MethodInfo> methods() {
    return Collections.unmodifiableList(methods);
  }

  public Collection<MethodInfo> constructors() {
    return Collections.unmodifiableList(constructors);
  }

  public Collection<FieldInfo> getFields() {
    return fields();
  }

  public Collection<MethodInfo> getMethods() {
    return methods();
  }

  public Collection<MethodInfo> getConstructors() {
    return constructors();
  }

  public MethodInfo findMethod(String name, String desc) {
    return find(methods, name, desc);
  }

  public FieldInfo findField(String name, String desc) {
    for (FieldInfo f : fields) {
      if (f.getName().equals(name) && f.getDescriptor().equals(desc)) {
        return f;
      }
    }
    return null;
  }

  public MethodInfo findConstructor(String name, String desc) {
    return find(constructors, name, desc);
  }

  private static MethodInfo find(List<MethodInfo> list, String name, String desc) {
    for (MethodInfo m : list) {
      if (m.getName().equals(name) && m.getDescriptor().equals(desc)) {
        return m;
      }
    }
    return null;
  }

  public List<AnnotationInfo> getAnnotations(MethodInfo method) {
    return methodAnnotations.get(method.index);
  }

  /**
   * Collects a class version while its class file is visited; methods and constructors share one index space.
   */
  public static class MemberTable {
    public int version;
    public int access;
    public String name;
    public String superName;
    public Long serialVersionUID;
    public String[] interfaces;
    public boolean hasStaticInitializer;
    public ClassLoader classLoader;
    public final Map<String, String> innerClasses = new LinkedHashMap<String, String>();
    public final Map<String, Integer> innerAccess = new HashMap<String, Integer>();
    final List<FieldInfo> fields = new ArrayList<FieldInfo>();
    final List<MethodInfo> methods = new ArrayList<MethodInfo>();
    final List<MethodInfo> constructors = new ArrayList<MethodInfo>();
    public final List<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();
    public final ListMultimap<Integer, AnnotationInfo> methodAnnotations = ArrayListMultimap.create();
    public final ListMultimap<Integer, AnnotationInfo> fieldAnnotations = ArrayListMultimap.create();
    public final Table<Integer, Integer, List<AnnotationInfo>> parameterAnnotations = HashBasedTable.create();
    public final Map<Integer, AnnotationInfo> annotationDefaults = new HashMap<Integer, AnnotationInfo>();

    public void addMethod(MethodInfo method) {
      method.index = methods.size() + constructors.size();
      methods.add(method);
    }

    public void addConstructor(MethodInfo constructor) {
      constructor.index = methods.size() + constructors.size();
      constructors.add(constructor);
    }

    public void addField(FieldInfo field) {
      field.index = fields.size();
      fields.add(field);
    }

    public ClassInfoData build() {
      return new ClassInfoData(this);
    }
  }
}
