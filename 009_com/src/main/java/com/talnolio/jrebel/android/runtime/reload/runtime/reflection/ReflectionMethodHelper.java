/*
 * Stands in for java.lang.reflect method lookups so that reflection reports methods as they are
 * after a reload. When the class-info registry holds reflection info for a class, its declared
 * methods come from MethodWrapper entries. Each entry maps to a real Method, either on the class
 * itself or, for changed or added methods, on a managed class loaded through ProxyClassManager. In
 * that managed class, instance methods take the receiver as an extra first parameter and static
 * ones carry an "__RS__" suffix, and getName and getParameterTypes undo both changes. Without
 * registry info every hook falls back to plain reflection, and the last methods record methods
 * made inaccessible and dispatch calls up a superclass chain.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import com.talnolio.jrebel.android.ClassNameNormalizer;
import com.talnolio.jrebel.android.BoxingInfo;
import com.talnolio.jrebel.android.NameUtil;
import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.instrument.exceptions.NoSuchManagedMethodException;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.ProxyClassManager;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelClassLoaderUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.SuperInvocationHandler;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicMethodHelper;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import lombok.SneakyThrows;

public class ReflectionMethodHelper {
  /**
   * Methods passed to setAccessible(false); a later setAccessible(true) removes them. Keys are
   * weak, so an entry goes once its Method is unreachable, and lookup uses Method.equals, so
   * another Method object for the same method also matches.
   */
  private static Map<Method, Boolean> inaccessibleMethods = new WeakHashMap();

  @IntegrationHook
  public static Class<?> getDeclaringClass(Method method) {
    return ReflectionUtil.getDeclaringClass(method);
  }

  @IntegrationHook
  public static Method[] getDeclaredMethods(Class<?> c) {
    // Registry info takes precedence; the returned array follows the wrapper list order, one
    // Method per wrapper, as built by toMethods.
    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(c);
    if ((classInfo != null) && (classInfo.reflectionInfo != null)) {
      List<MethodWrapper> methods = classInfo.reflectionInfo.getDeclaredMethods();
      return toMethods(methods, c).toArray(new Method[0]);
    }
    return c.getDeclaredMethods();
  }

  @IntegrationHook
  public static Method getDeclaredMethod(Class<?> c, String name, Class<?>[] parameterTypes)
    throws NoSuchMethodException
  {
    // A null array passes through as "no parameters", but a null entry can never match and fails
    // at once with the name and the array in the message.
    if (parameterTypes != null) if (parameterTypes.length > 0) {
        for (Class clazz : parameterTypes) {
          if (clazz == null)
            throw new NoSuchMethodException(name + "." + Arrays.toString(parameterTypes));
        }
      }
    // A null notFoundMsg makes findMethod fail with a checked NoSuchMethodException instead of a
    // NoSuchMethodError.
    return getDeclaredMethod(c, name, parameterTypes, null);
  }

  /**
   * A non-null notFoundMsg turns a miss into a NoSuchMethodError whose message ends with that
   * text.
   */
  public static Method getDeclaredMethod(Class<?> c, String name, Class<?>[] parameterTypes, String notFoundMsg)
    throws NoSuchMethodException
  {
    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(c);
    if ((classInfo != null) && (classInfo.reflectionInfo != null)) {
      List methods = classInfo.reflectionInfo.getDeclaredMethods();
      return findMethod(c, methods, name, parameterTypes, false, notFoundMsg);
    }
    return c.getDeclaredMethod(name, parameterTypes);
  }

  /**
   * Passing force=true makes findMethod ask for the managed version even when the original's
   * modifiers still match its wrapper. If the class has no reflection info, the original is
   * returned unchanged.
   */
  public static Method getVersionedMethod(Method original) throws NoSuchMethodException {
    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(original.getDeclaringClass());
    if ((classInfo != null) && (classInfo.reflectionInfo != null)) {
      List methods = classInfo.reflectionInfo.getDeclaredMethods();
      return findMethod(original.getDeclaringClass(), methods, original.getName(), original.getParameterTypes(), true, null);
    }
    return original;
  }

  @IntegrationHook
  public static Method[] getMethods(Class<?> c) {
    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(c);
    if ((classInfo != null) && (classInfo.reflectionInfo != null)) {
      // Collects public methods over the whole hierarchy, so inherited public methods appear as
      // they do in Class.getMethods.
      Set parents = ReflectionUtil.lookupHierarchy(c);
      Map methods = new HashMap();
      for (Class parent : (Set<Class>) parents) {
        classInfo = ClassInfoRegistryClient.getInstance().getClassInfo(parent);
        if (classInfo != null) {
          // Registry entries describe methods after reload, so a parent with class info
          // contributes its wrapper-derived public methods and skips the plain reflection loop
          // below.
          List<MethodWrapper> publicDecMethods = extractPublicMethods(classInfo.reflectionInfo.getDeclaredMethods());
          for (Method meth : toMethods(publicDecMethods, parent)) {
            // The key uses the unwrapped name and parameters, so "foo__RS__" or a managed method
            // with an extra receiver parameter collapses onto the same key as the declared "foo".
            // A key looks like "foo[int, class java.lang.String]". The first class in the
            // hierarchy set's iteration order to supply a key wins.
            String key = getName(meth) + Arrays.toString(getParameterTypes(meth));
            if (!methods.containsKey(key)) methods.put(key, meth);

          }
          continue;
        }
        for (Method m : parent.getDeclaredMethods()) {
          if (Modifier.isPublic(m.getModifiers())) {
            String key = m.getName() + Arrays.toString(m.getParameterTypes());
            if (!methods.containsKey(key)) methods.put(key, m);
          }
        }

      }

      // The result order follows HashMap iteration, not declaration order.
      return (Method[]) methods.values().toArray(new Method[0]);
    }
    return c.getMethods();
  }

  /**
   * Filters on the wrapper's access flags rather than the live Method's, so a method made public
   * by a reload counts as public. An empty input gives an empty list.
   */
  public static List<MethodWrapper> extractPublicMethods(List<MethodWrapper> methods) {
    List publicMethods = new ArrayList();
    for (MethodWrapper method : methods) {
      if (Modifier.isPublic(method.getAccess())) publicMethods.add(method);

    }

    return publicMethods;
  }

  @IntegrationHook
  @SneakyThrows
  public static Method getMethod(Class<?> c, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(c);
    if ((classInfo != null) && (classInfo.reflectionInfo != null)) {
      // The keys in getMethods are unique per name and parameter list, so at most one entry can
      // match here.
      Method[] allMethods = getMethods(c);
      for (Method method : allMethods) {
        if (getName(method).equals(name)) {
          // A null or empty request matches only a zero-parameter method. Arrays.equals(null,
          // array) is false, so the next test cannot match a null request.
          if (((parameterTypes == null) || (parameterTypes.length == 0)) && (getParameterTypes(method).length == 0))
            return method;
          if (Arrays.equals(parameterTypes, getParameterTypes(method)))
            return method;
        }
      }

      throw new NoSuchMethodException(name + "." + Arrays.toString(parameterTypes));
    }
    return c.getMethod(name, parameterTypes);
  }

  @IntegrationHook
  public static String getName(Method method) {
    // A wrapper registered with DynamicMethodHelper supplies the name directly and takes
    // precedence over suffix stripping.
    MethodWrapper wrapper = DynamicMethodHelper.getWrapper(method);
    if (wrapper != null) return wrapper.getName();
    // static versions of reloaded methods carry the "__RS__" suffix
    int pos = method.getName().indexOf("__RS__");
    if (pos != -1) return method.getName().substring(0, pos);
    return method.getName();
  }

  @IntegrationHook
  public static Class<?>[] getParameterTypes(Method method)
  {
    // Abstract methods and the "__RS__" static variants keep their declared parameter list, so
    // they are returned as they stand.
    if (Modifier.isAbstract(method.getModifiers())) return method.getParameterTypes();
    if ((Modifier.isStatic(method.getModifiers())) && (method.getName().contains("__RS__"))) return method.getParameterTypes();
    // methods of managed classes take the instance as an extra first parameter
    if (method.getDeclaringClass().getName().contains("$$M$")) {
      // For example, a managed method with parameters (Foo, int, String) is reported as (int,
      // String).
      Class[] res = new Class[method.getParameterTypes().length - 1];
      System.arraycopy(method.getParameterTypes(), 1, res, 0, res.length);
      return res;
    }
    MethodWrapper wrapper = DynamicMethodHelper.getWrapper(method);
    if (wrapper != null) {
      // Wrapper argument types are class names, resolved with the declaring class's loader.
      return ReflectionUtil.toClassTypesFromNames(wrapper.getArgumentTypes(), method.getDeclaringClass().getClassLoader());
    }
    return method.getParameterTypes();
  }

  @IntegrationHook
  public static Class<?> getReturnType(Method method) {
    MethodWrapper wrapper = DynamicMethodHelper.getWrapper(method);
    if (wrapper != null)
    {
      // A wrapper return type is a name, resolved through the declaring class's loader.
      return ReflectionUtil.toClassType(wrapper.getReturnType(), method.getDeclaringClass().getClassLoader());
    }
    return method.getReturnType();
  }

  @IntegrationHook
  public static Class<?>[] getExceptionTypes(Method method) {
    // Uses the registry search below rather than DynamicMethodHelper, so exceptions declared after
    // a reload are reported.
    MethodWrapper wrapper = getMethodWrapper(method);
    if (wrapper != null) {
      return wrapper.getRealExceptionTypes(method.getDeclaringClass().getClassLoader());
    }
    return method.getExceptionTypes();
  }

  public static MethodWrapper getMethodWrapper(Method method) {
    Class c = method.getDeclaringClass();
    // A managed class has no registry entry of its own, so the search uses the class it was made
    // from, loaded by the same loader.
    if (c.getName().contains("$$M$")) {
      try {
        c = c.getClassLoader().loadClass(Conventions.originalClassName(c.getName())); } catch (ClassNotFoundException e) {
        throw new IllegalStateException("class not found: " + Conventions.originalClassName(c.getName()));
      }
    }
    RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(c);
    if ((classInfo != null) && (classInfo.reflectionInfo != null)) {
      List wrappers = classInfo.reflectionInfo.getDeclaredMethods();
      ClassLoader classLoader = method.getDeclaringClass().getClassLoader();
      for (MethodWrapper w : (List<MethodWrapper>) wrappers) {
        // Compares against the unwrapped name and parameters. The arity check comes first, so
        // names are resolved to classes only for candidates of the right length.
        if ((w.getName().equals(getName(method))) && (w.getArgumentTypes().length == getParameterTypes(method).length))
        {
          Class[] argTypes = ReflectionUtil.toClassTypesFromNames(w.getArgumentTypes(), classLoader);
          if (Arrays.equals(argTypes, getParameterTypes(method)))
          {
            return w;
          }
        }
      }
    }

    // Null when there is no reflection info or no wrapper matches.
    return null;
  }

  private static Method findMethod(Class<?> c, List<MethodWrapper> declared, String name, Class<?>[] parameterTypes, boolean force, String notFoundMsg)
    throws NoSuchMethodException
  {
    ClassLoader classLoader = c.getClassLoader();
    for (MethodWrapper wrapper : declared) {
      // A null array on either side counts as zero parameters.
      int parameterTypesLength = parameterTypes == null ? 0 : parameterTypes.length;
      int wrapperArgumentTypesLength = wrapper.getArgumentTypes() == null ? 0 : wrapper.getArgumentTypes().length;
      if ((wrapper.getName().equals(name)) && (parameterTypesLength == wrapperArgumentTypesLength)) {
        Class[] argTypes = ReflectionUtil.toClassTypesFromNames(wrapper.getArgumentTypes(), classLoader);
        // The resolved return type is discarded; the call only loads that type, or fails on it,
        // before a match is returned.
        loadReturnType(wrapper, classLoader);
        // The zero-length test lets a null request match a wrapper with no arguments, which
        // Arrays.equals alone would reject.
        if (((parameterTypesLength == 0) && (wrapperArgumentTypesLength == 0)) || (Arrays.equals(argTypes, parameterTypes)))
        {
          // A wrapper that is not original stands for a changed or added method, whose code lives
          // outside the class itself.
          if (!wrapper.isOriginal()) {
            if (c.isInterface())
              return findInterfaceMethod(wrapper, argTypes, c, classLoader);
            if (Proxy.isProxyClass(c)) {
              return DynamicMethodHelper.toVersionedMethod(wrapper, argTypes, c, classLoader);
            }
            boolean staticCtx = Modifier.isStatic(wrapper.getAccess());
            ProxyClassManager m = RebelClassLoaderUtil.getRebelRuntime(classLoader).getClassManager(c.getName());
            Class managedClass;
            try
            {
              // Instance methods in the managed class take the receiver first: bar(int) on Foo
              // becomes bar(Foo, int). Static ones keep their parameters and are looked up as
              // "bar__RS__".
              if (!staticCtx) {
                Class[] tmp = new Class[argTypes.length + 1];
                tmp[0] = c;
                System.arraycopy(argTypes, 0, tmp, 1, argTypes.length);
                argTypes = tmp;
              }
              managedClass = m.loadManaged();
            } catch (ClassNotFoundException e) {
              throw new RuntimeException(e);
            }
            return lookupMethod(managedClass, wrapper, argTypes, staticCtx);
          }

          if (c.isInterface()) {
            return lookupMethod(c, wrapper, argTypes, false);
          }

          // For an original method, the class's own method is the default answer.
          Method tmp = c.getDeclaredMethod(name, parameterTypes);
          // Access flags differ from the live method when a reload changed the modifiers. The
          // managed version is then used if the class is modified; otherwise findModifiedMethod
          // returns null and the original is kept.
          if ((wrapper.getAccess() != tmp.getModifiers()) || force)
          {
            Method m = findModifiedMethod(wrapper, argTypes, c, classLoader);
            if (m != null) tmp = m;
          }
          return tmp;
        }
      }
    }
    if (notFoundMsg == null) {
      // The message uses the original class name, so a managed class name is not shown to callers.
      throw new NoSuchMethodException(Conventions.originalClassName(c.getName()) + "." + name + buildDescriptor(parameterTypes));
    }
    throw new NoSuchMethodError(Conventions.originalClassName(c.getName()) + "." + name + buildDescriptor(parameterTypes) + notFoundMsg);
  }

  private static void loadReturnType(MethodWrapper wrapper, ClassLoader classLoader)
  {
    if (!wrapper.getReturnType().equals("void"))
      ReflectionUtil.toClassType(wrapper.getReturnType(), classLoader);
  }

  private static String buildDescriptor(Class<?>[] parameterTypes)
  {
    // Null means no parameters and gives "()".
    if (parameterTypes == null) {
      parameterTypes = new Class[0];
    }

    StringBuilder sb = new StringBuilder();
    sb.append('(');
    for (Class c : parameterTypes) {
      String cName = c.getName();
      String descName = BoxingInfo.getOneLetterTypeDesc(cName);
      // When getOneLetterTypeDesc returns the name unchanged, the descriptor comes from Type
      // instead.
      if (descName.equals(c.getName()))
      {
        descName = Type.getType(c).getDescriptor();
      }
      sb.append(descName);
    }
    sb.append(')');
    return sb.toString();
  }

  private static List<Method> toMethods(List<MethodWrapper> methods, Class<?> c) {
    List revised = new ArrayList();
    ClassLoader classLoader = c.getClassLoader();
    for (MethodWrapper wrapper : methods) {
      Class[] argTypes = ReflectionUtil.toClassTypesFromNames(wrapper.getArgumentTypes(), classLoader);
      loadReturnType(wrapper, classLoader);
      Method method;
      // Original methods are looked up on the class itself. For a class (not an interface) the
      // modifier check below can swap in the managed version, as findMethod does.
      if (wrapper.isOriginal()) {
        if (c.isInterface()) {
          method = lookupMethod(c, wrapper, argTypes, false);
        } else {
          method = lookupMethod(c, wrapper, argTypes, false);
          if (wrapper.getAccess() != method.getModifiers()) {
            Method m = findModifiedMethod(wrapper, argTypes, c, classLoader);
            if (m != null) method = m;
          }
        }
      } else if (c.isInterface())
        method = findInterfaceMethod(wrapper, argTypes, c, classLoader);
      else if (Proxy.isProxyClass(c))
        method = DynamicMethodHelper.toVersionedMethod(wrapper, argTypes, c, classLoader);
      else {
        // Changed or added class methods are looked up only in the managed class.
        method = findModifiedMethod(wrapper, argTypes, c, classLoader);
      }
      revised.add(method);
    }
    return revised;
  }

  private static Method findModifiedMethod(MethodWrapper wrapper, Class<?>[] argTypes, Class<?> version, ClassLoader classLoader)
  {
    ProxyClassManager manager = RebelClassLoaderUtil.getRebelRuntime(classLoader).getClassManager(version.getName());
    // Returns null when the class has not been modified, so callers keep the method they already
    // have.
    if (!manager.isModified()) return null;
    boolean staticContext = Modifier.isStatic(wrapper.getAccess());
    // The receiver type is prepended for instance methods, matching the managed-class convention
    // described in findMethod.
    if (!staticContext) {
      Class[] tmp = new Class[argTypes.length + 1];
      tmp[0] = version;
      System.arraycopy(argTypes, 0, tmp, 1, argTypes.length);
      argTypes = tmp;
    }
    try {
      return lookupMethod(manager.loadManaged(), wrapper, argTypes, staticContext);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  private static Method findInterfaceMethod(MethodWrapper wrapper, Class<?>[] argTypes, Class<?> interfaceClass, ClassLoader classLoader)
  {
    ProxyClassManager m = RebelClassLoaderUtil.getRebelRuntime(classLoader).getClassManager(interfaceClass.getName());
    // Returns null when the interface is unmodified. Interface methods are never looked up with a
    // receiver parameter or the static suffix.
    if (!m.isModified()) return null;
    try {
      return lookupMethod(m.loadManaged(), wrapper, argTypes, false);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  private static Method lookupMethod(Class<?> c, MethodWrapper wrapper, Class<?>[] argTypes, boolean staticContext)
  {
    try
    {
      String name = staticContext ? wrapper.getName() + "__RS__" : wrapper.getName();
      String ret = wrapper.getReturnType();
      // "void" is not a class name, so it maps to Void.TYPE; any other return type is resolved
      // with the looked-up class's loader.
      Class returnType = ret.equals("void") ? Void.TYPE : ReflectionUtil.toClassType(ret, c.getClassLoader());
      Method method = c.getDeclaredMethod(name, argTypes);
      // A class may declare several methods with the same name and parameters that differ only in
      // return type, and getDeclaredMethod picks one of them. When it picks the wrong one, the
      // scan below looks for the exact return type.
      if (method.getReturnType().equals(returnType)) {
        return method;
      }
      Method[] declaredMethods;
      int length = (declaredMethods = c.getDeclaredMethods()).length; for (int i = 0; i < length; i++) { Method m = declaredMethods[i];
        Class[] parameterTypes = m.getParameterTypes();
        if ((parameterTypes.length == argTypes.length) && 
          (m.getName().equals(name)) && 
          (m.getReturnType().equals(returnType))) {
          boolean sameParams = true;
          for (int j1 = 0; j1 < argTypes.length; j1++) {
            if (!argTypes[j1].equals(parameterTypes[j1])) {
              sameParams = false;
            }
          }

          if (sameParams) return m;
        }
      }

      // This is an Error, not an Exception, so the catch below does not wrap it and it reaches the
      // caller unchanged.
      throw new NoSuchMethodError("Could not find method " + wrapper);
    } catch (Exception e) {
      // Failures from getDeclaredMethod or from resolving the return type reach callers as an
      // unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }

  @IntegrationHook
  public static int getModifiers(Method method) {
    // Fails on null before any lookup, like Method.getModifiers would.
    if (method == null) throw new NullPointerException();
    MethodWrapper wrapper = getMethodWrapper(method);
    // Wrapper access flags reflect modifiers as changed by a reload.
    if (wrapper != null)
      return wrapper.getAccess();
    return method.getModifiers();
  }

  @IntegrationHook
  public static void setAccessible(Method method, boolean accessible)
  {
    // The flag is set on the real Method first; the map only records which methods were last made
    // inaccessible.
    method.setAccessible(accessible);
    if (!accessible) inaccessibleMethods.put(method, Boolean.valueOf(accessible)); else
      inaccessibleMethods.remove(method);
  }

  public static boolean isInaccessible(Method method)
  {
    return inaccessibleMethods.containsKey(method);
  }

  @SneakyThrows
  private static RuntimeException sneakyRethrow(Throwable t) {
    throw t;
  }

  /**
   * argTypes is a method descriptor parsed by Type.getArgumentTypes. The walk starts at the
   * target's runtime superclass and stops before Object, which is never searched.
   */
  public static Object callSuper(Object target, Object[] args, String name, String argTypes) {
    Class[] types = ReflectionUtil.toClassTypes(Type.getArgumentTypes(argTypes), target.getClass().getClassLoader());
    Class superClass = target.getClass().getSuperclass();
    while (superClass != Object.class) {
      try {
        Method superMethod = superClass.getDeclaredMethod(name, types);
        superMethod.setAccessible(true);
        // The first superclass that declares the method is used, with access checks turned off.
        return superMethod.invoke(target, args);
      } catch (InvocationTargetException e) {
        // Exceptions thrown by the invoked method are rethrown unwrapped.
        throw sneakyRethrow(e.getCause());
      } catch (Exception e) {
        // Any other failure, such as no such method or wrong arguments, moves the search one class
        // up.
        superClass = superClass.getSuperclass();
      }
    }
    throw new NoSuchMethodError(target.getClass().getName() + "." + name + "." + argTypes);
  }

  public static Object tryCallMethodMixedHierarchy(Class fromClass, Object target, int methodId, Object[] args) {
    // The numeric id is resolved to a name and a descriptor in ClassNameNormalizer's default
    // context.
    String name = ClassNameNormalizer.getInstance().getMethodName(Integer.valueOf(methodId), ClassNameNormalizer.getDefaultContext());
    String argTypes = ClassNameNormalizer.getInstance().getMethodDescriptor(Integer.valueOf(methodId), ClassNameNormalizer.getDefaultContext());

    // The walk starts above fromClass, not above the target's runtime class, so it searches supers
    // of the calling class.
    Class superClass = fromClass.getSuperclass();
    Class superClassWithMethod = null;

    boolean found = false; boolean managed = false;
    Class[] types = ReflectionUtil.toClassTypes(Type.getArgumentTypes(argTypes), target.getClass().getClassLoader());
    Method method;
    while (superClass != Object.class) {
      try {
        method = superClass.getDeclaredMethod(name, types);
        found = true;
        superClassWithMethod = superClass;
        try
        {
          // A class declaring "__JR_STATIC_FIELDS__" is treated as managed even when the method is
          // found by plain reflection.
          superClass.getDeclaredField("__JR_STATIC_FIELDS__");
          managed = true;
        }
        catch (NoSuchFieldException igore)
        {
        }
        break;
      }
      catch (NoSuchMethodException e) {
        try {
          // A method missing from plain reflection but known to the registry (for example, added
          // by a reload) is found here, and its class is treated as managed.
          getDeclaredMethod(superClass, name, types);
          found = true;
          managed = true;
          superClassWithMethod = superClass;
          break;
        } catch (NoSuchMethodException ignore) {
          superClass = superClass.getSuperclass();
        }
      }
    }

    if (!found) {
      throw new NoSuchManagedMethodException();
    }
    if (managed) {
      // Managed classes are called through their selector method, named from the class's internal
      // name with '/' separators. It takes the method id and the argument array.
      String superMethodName = "__jr_internal_selector__$" + NameUtil.toIdentifier(superClassWithMethod.getName().replace('.', '/'));
      try {
        Method superMethod = superClassWithMethod.getDeclaredMethod(superMethodName, new Class[] { Integer.TYPE, Object[].class });
        superMethod.setAccessible(true);
        return superMethod.invoke(target, new Object[] { Integer.valueOf(methodId), args });
      } catch (InvocationTargetException e) {
        throw sneakyRethrow(e.getCause());
      } catch (Exception ignore) {
        throw new NoSuchManagedMethodException();
      }
    }
    SuperInvocationHandler.prepareSuperForMixedHierarchy(target, superClassWithMethod, name, types);
    try {
      // After the break, superClass is the same class as superClassWithMethod.
      method = superClass.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw sneakyRethrow(e.getCause());
    } catch (Exception e) { throw new NoSuchManagedMethodException(); }
  }
}
