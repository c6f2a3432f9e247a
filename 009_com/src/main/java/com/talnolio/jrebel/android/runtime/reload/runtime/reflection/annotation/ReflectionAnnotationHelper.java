/*
 * Answers annotation queries on classes, methods, constructors and fields. When the class info
 * registry knows the class or member, the answer comes from the annotation data recorded there;
 * otherwise it comes from the platform's own reflection. For a registered class, the class's own
 * recorded annotations are merged with the @Inherited ones recorded on registered supertypes,
 * keeping the first of each type name. Inherited annotations reported by the nearest unregistered
 * superclass are then added. Members are matched through the method, constructor and field
 * helpers, whose wrapper holds the recorded annotations. Annotation objects are built by
 * AnnotationFactory with the declaring class's class loader, and defaults of annotation members
 * are deserialized from the recorded AnnotationClassInfo.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.annotation;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.ConstructorWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.ExecutableWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.FieldWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.ReflectionInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.Value;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.IntegrationHook;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionConstructorHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionFieldHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionMethodHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionUtil;

import java.lang.annotation.Annotation;
import java.lang.annotation.Inherited;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionAnnotationHelper
{
  private static final Logger logger = LoggerFactory.getLogger(ReflectionAnnotationHelper.class);

  /**
   * Sends Class, Method and Field to their typed overloads. Any other element, including a
   * Constructor, is answered by its own getAnnotation, so no recorded data is consulted for it.
   */
  @IntegrationHook
  public static Annotation getAnnotation(AnnotatedElement element, Class annotationType)
  {
    if ((element instanceof Class))
      return getAnnotation((Class)element, annotationType);
    if ((element instanceof Method))
      return getAnnotation((Method)element, annotationType);
    if ((element instanceof Field)) {
      return getAnnotation((Field)element, annotationType);
    }
    return element.getAnnotation(annotationType);
  }

  /**
   * Uses the same runtime-type dispatch as getAnnotation(AnnotatedElement, Class), with the same
   * platform fallback for other element kinds.
   */
  @IntegrationHook
  public static Annotation[] getAnnotations(AnnotatedElement element) {
    if ((element instanceof Class))
      return getAnnotations((Class)element);
    if ((element instanceof Method))
      return getAnnotations((Method)element);
    if ((element instanceof Field)) {
      return getAnnotations((Field)element);
    }
    return element.getAnnotations();
  }

  /**
   * Uses the same dispatch again, ending in the element's own getDeclaredAnnotations.
   */
  @IntegrationHook
  public static Annotation[] getDeclaredAnnotations(AnnotatedElement element) {
    if ((element instanceof Class))
      return getDeclaredAnnotations((Class)element);
    if ((element instanceof Method))
      return getDeclaredAnnotations((Method)element);
    if ((element instanceof Field)) {
      return getDeclaredAnnotations((Field)element);
    }
    return element.getDeclaredAnnotations();
  }

  /**
   * For a registered class, first searches the recorded annotations collected from the class and
   * its registered supertypes. If nothing matches, the nearest unregistered superclass is asked
   * through the platform.
   */
  @IntegrationHook
  public static boolean isAnnotationPresent(Class<?> clazz, Class<? extends Annotation> annotationClass)
  {
    if (isUnregistered(clazz)) {
      return clazz.isAnnotationPresent(annotationClass);
    }

    boolean isPresent = false;
    List<AnnotationInfo> annotationInfos = getAnnotationInfos(clazz);
    isPresent = findAnnotationInfo(annotationInfos, annotationClass) != null;

    // The platform lookup runs only on a miss, so a recorded annotation is never overridden by one
    // the platform reports.
    if (!isPresent) {
      Class<?> unregisteredClass = findUnregisteredSuperclass(clazz);
      if (unregisteredClass != null) {
        isPresent = unregisteredClass.isAnnotationPresent(annotationClass);
      }
    }

    return isPresent;
  }

  // Tells whether the annotation type itself is marked @Inherited
  private static boolean hasInheritedAnnotation(ClassLoader classLoader, AnnotationInfo annotationInfo)
  {
    // Looks up the annotation type by name, because only its class name is recorded.
    String annotationClassName = annotationInfo.getClassName();
    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().getClassInfo(annotationClassName);
    if (classInfo == null)
    {
      // An annotation type missing from the registry is loaded and checked through
      // isAnnotationPresent(Class, Class), which for an unregistered class defers to the platform.
      return isAnnotationPresent(AnnotationFactory.newAnnotationClass(classLoader, annotationClassName), Inherited.class);
    }

    ReflectionInfo reflectionInfo = classInfo.reflectionInfo;
    return findAnnotationInfo(reflectionInfo.getAnnotations(), Inherited.class) != null;
  }

  /**
   * Returns only what is recorded for clazz itself. Supertypes and unregistered parents are not
   * consulted here.
   */
  @IntegrationHook
  public static Annotation[] getDeclaredAnnotations(Class<?> clazz)
  {
    if (isUnregistered(clazz)) {
      return clazz.getDeclaredAnnotations();
    }

    return AnnotationFactory.newAnnotations(clazz.getClassLoader(), 
      getReflectionInfo(clazz).getAnnotations());
  }

  @IntegrationHook
  public static Annotation[] getAnnotations(Class<?> clazz)
  {
    if (isUnregistered(clazz)) {
      return clazz.getAnnotations();
    }

    // collectAnnotationInfos fills this set with every type name it keeps. It is reused below to
    // drop same-typed annotations of the unregistered parent, so registered data shadows the
    // platform's.
    Set<String> appliedAnnotationNames = new HashSet();

    List<AnnotationInfo> annotationInfos = collectAnnotationInfos(clazz, appliedAnnotationNames);
    Annotation[] annotations = AnnotationFactory.newAnnotations(clazz.getClassLoader(), annotationInfos);

    Class<?> unregisteredParent = findUnregisteredSuperclass(clazz);
    if (unregisteredParent != null)
    {
      // Append the inherited annotations of the unregistered parent that were not already collected
      List<Annotation> nonOverriddenAnnotations = excludeAnnotations(unregisteredParent.getAnnotations(), appliedAnnotationNames);
      removeNonInheritedAnnotations(nonOverriddenAnnotations);

      // Registered annotations come first, followed by the parent's remaining ones. Example: clazz
      // records @A; its unregistered parent reports @A, @B (marked @Inherited) and @C (not
      // marked). The result is [@A built from the record, @B].
      nonOverriddenAnnotations.addAll(0, Arrays.asList(annotations));
      annotations = (Annotation[])nonOverriddenAnnotations.toArray(new Annotation[nonOverriddenAnnotations.size()]);
    }

    return annotations;
  }

  /**
   * Resolves in the same order as isAnnotationPresent(Class, Class): first the registered
   * hierarchy, then the nearest unregistered superclass through the platform.
   */
  @IntegrationHook
  public static Annotation getAnnotation(Class<?> clazz, Class annotationClass)
  {
    if (isUnregistered(clazz)) {
      return clazz.getAnnotation(annotationClass);
    }

    Annotation annotation = null;
    List<AnnotationInfo> annotationInfos = getAnnotationInfos(clazz);
    AnnotationInfo annotationInfo = findAnnotationInfo(annotationInfos, annotationClass);
    // annotationInfo is null when no recorded entry has this type name, and it is passed to the
    // factory as is.
    annotation = AnnotationFactory.newAnnotation(annotationClass, annotationInfo);

    // Only when no annotation came from the recorded data does the platform get asked.
    if (annotation == null) {
      Class<?> unregisteredClass = findUnregisteredSuperclass(clazz);
      if (unregisteredClass != null) {
        annotation = unregisteredClass.getAnnotation(annotationClass);
      }
    }

    return annotation;
  }

  /**
   * Uses a fresh name set, so duplicate types are removed only within this one collection.
   */
  private static List<AnnotationInfo> getAnnotationInfos(Class<?> clazz)
  {
    return collectAnnotationInfos(clazz, new HashSet());
  }

  // Takes the annotations declared on clazz and the @Inherited ones of its hierarchy, the first of each type only
  private static List<AnnotationInfo> collectAnnotationInfos(Class<?> clazz, Set<String> appliedAnnotationNames)
  {
    List<AnnotationInfo> annotationInfos = new ArrayList();

    for (Class<?> superClazz : ReflectionUtil.lookupHierarchy(clazz)) {
      ReflectionInfo reflectionInfo = getReflectionInfo(superClazz);
      if (reflectionInfo != null) {
        for (AnnotationInfo annotationInfo : reflectionInfo.getAnnotations()) {
          // hasInheritedAnnotation runs only for entries of supertypes, never for clazz itself.
          if (((superClazz.equals(clazz)) || (hasInheritedAnnotation(clazz.getClassLoader(), annotationInfo))) && 
            (appliedAnnotationNames.add(annotationInfo.getClassName()))) {
            annotationInfos.add(annotationInfo);
          }
        }
      }
    }

    return annotationInfos;
  }

  /**
   * Always returns a new mutable ArrayList; a null array gives an empty one. This lets
   * getAnnotations remove entries from it and prepend to it.
   */
  private static List<Annotation> excludeAnnotations(Annotation[] annotations, Set<String> excludedAnnotationNames)
  {
    List<Annotation> filteredAnnotations = new ArrayList();

    if (annotations != null) {
      for (Annotation annotation : annotations) {
        if (!excludedAnnotationNames.contains(annotation.annotationType().getName())) {
          filteredAnnotations.add(annotation);
        }
      }
    }
    return filteredAnnotations;
  }

  private static void removeNonInheritedAnnotations(List<Annotation> annotations) {
    for (Iterator<Annotation> iterator = annotations.iterator(); iterator.hasNext();) {
      Annotation annotation = (Annotation)iterator.next();
      Class<?> annotationType = annotation.annotationType();

      if (!annotationType.isAnnotationPresent(Inherited.class)) {
        iterator.remove();
      }
    }
  }

  /**
   * A non-null wrapper means the method has recorded data, which then replaces the platform answer
   * entirely. The constructor and field overloads below follow the same rule.
   */
  @IntegrationHook
  public static boolean isAnnotationPresent(Method method, Class<? extends Annotation> annotationClass)
  {
    MethodWrapper methodWrapper = ReflectionMethodHelper.getMethodWrapper(method);
    if (methodWrapper != null)
    {
      return findAnnotationInfo(methodWrapper.getAnnotations(), annotationClass) != null;
    }

    return method.isAnnotationPresent(annotationClass);
  }

  @IntegrationHook
  public static Annotation[] getDeclaredAnnotations(Method method)
  {
    MethodWrapper methodWrapper = ReflectionMethodHelper.getMethodWrapper(method);
    if (methodWrapper != null)
    {
      return AnnotationFactory.newAnnotations(method.getDeclaringClass().getClassLoader(), methodWrapper.getAnnotations());
    }

    return method.getDeclaredAnnotations();
  }

  /**
   * Builds the same list as getDeclaredAnnotations(Method). Member annotations are never
   * inherited, so the declared and full sets coincide.
   */
  @IntegrationHook
  public static Annotation[] getAnnotations(Method method)
  {
    MethodWrapper methodWrapper = ReflectionMethodHelper.getMethodWrapper(method);
    if (methodWrapper != null)
    {
      return AnnotationFactory.newAnnotations(method.getDeclaringClass().getClassLoader(), methodWrapper.getAnnotations());
    }

    return method.getAnnotations();
  }

  @IntegrationHook
  public static <A extends Annotation> A getAnnotation(Method method, Class<A> annotationClass)
  {
    MethodWrapper methodWrapper = ReflectionMethodHelper.getMethodWrapper(method);
    if (methodWrapper != null)
    {
      // A missing entry yields null info, which is handed to the factory unchanged.
      AnnotationInfo annotationInfo = findAnnotationInfo(methodWrapper.getAnnotations(), annotationClass);
      return AnnotationFactory.newAnnotation(annotationClass, annotationInfo);
    }

    return method.getAnnotation(annotationClass);
  }

  /**
   * Parameter annotations are built against the declaring class's loader, as for the member's own
   * annotations.
   */
  @IntegrationHook
  public static Annotation[][] getParameterAnnotations(Method method)
  {
    MethodWrapper methodWrapper = ReflectionMethodHelper.getMethodWrapper(method);
    if (methodWrapper != null)
    {
      return getParameterAnnotationsOf(method.getDeclaringClass(), methodWrapper);
    }

    return method.getParameterAnnotations();
  }

  @IntegrationHook
  public static boolean isAnnotationPresent(Constructor<?> constructor, Class<? extends Annotation> annotationClass)
  {
    ConstructorWrapper constructorWrapper = ReflectionConstructorHelper.getConstructorWrapper(constructor);
    if (constructorWrapper != null)
    {
      return findAnnotationInfo(constructorWrapper.getAnnotations(), annotationClass) != null;
    }

    return constructor.isAnnotationPresent(annotationClass);
  }

  @IntegrationHook
  public static Annotation[] getDeclaredAnnotations(Constructor<?> constructor)
  {
    ConstructorWrapper constructorWrapper = ReflectionConstructorHelper.getConstructorWrapper(constructor);
    if (constructorWrapper != null)
    {
      return AnnotationFactory.newAnnotations(constructor.getDeclaringClass().getClassLoader(), constructorWrapper.getAnnotations());
    }

    return constructor.getDeclaredAnnotations();
  }

  /**
   * Like the method case, this returns the recorded declared annotations, since constructors
   * inherit none.
   */
  @IntegrationHook
  public static Annotation[] getAnnotations(Constructor<?> constructor)
  {
    ConstructorWrapper constructorWrapper = ReflectionConstructorHelper.getConstructorWrapper(constructor);
    if (constructorWrapper != null)
    {
      return AnnotationFactory.newAnnotations(constructor.getDeclaringClass().getClassLoader(), constructorWrapper.getAnnotations());
    }

    return constructor.getAnnotations();
  }

  @IntegrationHook
  public static <A extends Annotation> A getAnnotation(Constructor<?> constructor, Class<A> annotationClass)
  {
    ConstructorWrapper constructorWrapper = ReflectionConstructorHelper.getConstructorWrapper(constructor);
    if (constructorWrapper != null)
    {
      AnnotationInfo annotationInfo = findAnnotationInfo(constructorWrapper.getAnnotations(), annotationClass);
      return AnnotationFactory.newAnnotation(annotationClass, annotationInfo);
    }

    return constructor.getAnnotation(annotationClass);
  }

  @IntegrationHook
  public static Annotation[][] getParameterAnnotations(Constructor<?> constructor)
  {
    ConstructorWrapper constructorWrapper = ReflectionConstructorHelper.getConstructorWrapper(constructor);
    if (constructorWrapper != null)
    {
      return getParameterAnnotationsOf(constructor.getDeclaringClass(), constructorWrapper);
    }

    return constructor.getParameterAnnotations();
  }

  @IntegrationHook
  public static boolean isAnnotationPresent(Field field, Class<? extends Annotation> annotationClass)
  {
    FieldWrapper fieldWrapper = ReflectionFieldHelper.getFieldWrapper(field);
    if (fieldWrapper != null)
    {
      return findAnnotationInfo(fieldWrapper.getAnnotations(), annotationClass) != null;
    }

    return field.isAnnotationPresent(annotationClass);
  }

  @IntegrationHook
  public static Annotation[] getDeclaredAnnotations(Field field)
  {
    FieldWrapper fieldWrapper = ReflectionFieldHelper.getFieldWrapper(field);
    if (fieldWrapper != null)
    {
      return AnnotationFactory.newAnnotations(field.getDeclaringClass().getClassLoader(), fieldWrapper.getAnnotations());
    }

    return field.getDeclaredAnnotations();
  }

  /**
   * As with methods and constructors, fields have no inherited annotations, so this mirrors
   * getDeclaredAnnotations(Field).
   */
  @IntegrationHook
  public static Annotation[] getAnnotations(Field field)
  {
    FieldWrapper fieldWrapper = ReflectionFieldHelper.getFieldWrapper(field);
    if (fieldWrapper != null)
    {
      return AnnotationFactory.newAnnotations(field.getDeclaringClass().getClassLoader(), fieldWrapper.getAnnotations());
    }

    return field.getAnnotations();
  }

  @IntegrationHook
  public static <A extends Annotation> A getAnnotation(Field field, Class<A> annotationClass)
  {
    FieldWrapper fieldWrapper = ReflectionFieldHelper.getFieldWrapper(field);
    if (fieldWrapper != null)
    {
      AnnotationInfo annotationInfo = findAnnotationInfo(fieldWrapper.getAnnotations(), annotationClass);
      return AnnotationFactory.newAnnotation(annotationClass, annotationInfo);
    }

    return field.getAnnotation(annotationClass);
  }

  /**
   * There are three outcomes. An unregistered declaring class defers to the platform. A registered
   * class without recorded annotation-type data gives null. A member name with no recorded default
   * also gives null.
   */
  @IntegrationHook
  public static Object getDefaultValue(Method method)
  {
    Class<?> clazz = method.getDeclaringClass();

    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz);
    if (classInfo == null) {
      return method.getDefaultValue();
    }

    AnnotationClassInfo annotationInfo = classInfo.annotationInfo;
    if (annotationInfo == null)
    {
      return null;
    }

    // The lookup goes by name alone, which suffices because annotation members take no parameters.
    Value value = annotationInfo.getDefaultValue(method.getName());
    if (value == null)
    {
      return null;
    }

    try
    {
      // as in AnnotationInfo: keeps the catch below legal
      if (false) {
        throw (ClassNotFoundException) null;
      }
      // The declaring class's loader is used, so class and enum values in the default resolve
      // where the annotation type lives. A ClassNotFoundException is rethrown unchecked with the
      // method in the message.
      return value.deserialize(clazz.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Could not read default value of " + method, e);
    }
  }

  /**
   * True when resolveClassInfo finds no class info for clazz. Every registry-versus-platform
   * branch in this class hinges on this test.
   */
  private static boolean isUnregistered(Class<?> clazz) {
    return ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz) == null;
  }

  /**
   * Starts at clazz itself and follows only superclasses, not interfaces. It stops before Object,
   * so Object is never returned, and the result is null when every class below it is registered.
   * Example: C extends B extends A; if C and B are registered and A is not, the result is A.
   */
  private static Class<?> findUnregisteredSuperclass(Class<?> clazz) {
    Class<?> superClazz = clazz;
    while ((superClazz != null) && (Object.class != superClazz)) {
      if (isUnregistered(superClazz)) {
        return superClazz;
      }
      superClazz = superClazz.getSuperclass();
    }
    return null;
  }

  /**
   * Returns null for classes the registry cannot resolve. collectAnnotationInfos relies on this
   * null to skip such classes.
   */
  private static ReflectionInfo getReflectionInfo(Class<?> clazz) {
    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz);
    return classInfo != null ? classInfo.reflectionInfo : null;
  }

  /**
   * Matches by fully qualified class name rather than by Class identity, so a type loaded by
   * another loader with the same name still matches. The first match is returned, and a null
   * collection yields null.
   */
  private static AnnotationInfo findAnnotationInfo(Collection<AnnotationInfo> annotationInfos, Class<? extends Annotation> annotationClass) {
    if (annotationInfos != null) {
      String annotationClassName = annotationClass.getName();
      for (AnnotationInfo annotationInfo : annotationInfos) {
        if (annotationInfo.getClassName().equals(annotationClassName)) {
          return annotationInfo;
        }
      }
    }
    return null;
  }

  /**
   * When parameter annotations were recorded, the factory builds one array per recorded parameter
   * list.
   */
  private static Annotation[][] getParameterAnnotationsOf(Class<?> clazz, ExecutableWrapper wrapper) {
    List<List<AnnotationInfo>> parameterAnnotations = wrapper.getParameterAnnotations();
    if (parameterAnnotations == null)
    {
      // No recorded parameter annotations: one empty array per argument
      Annotation[][] zeroSizeArray = new Annotation[wrapper.getArgumentTypes().length][];
      // Every slot shares one zero-length array, which cannot be altered. Example: three argument
      // types give three empty entries.
      Arrays.fill(zeroSizeArray, new Annotation[0]);
      return zeroSizeArray;
    }

    return AnnotationFactory.newParameterAnnotations(clazz.getClassLoader(), parameterAnnotations);
  }
}
