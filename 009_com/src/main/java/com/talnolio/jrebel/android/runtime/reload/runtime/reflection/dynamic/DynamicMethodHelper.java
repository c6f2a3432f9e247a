/*
 * Links proxy calls to versioned method entries. toVersionedMethod looks up a class's selector
 * method and records which wrapper it stands for, and getWrapper reads that record back. getMethod
 * turns a version id into a method name and parameter descriptor through SignatureRegistry's
 * tables, then resolves it on the proxy's interfaces. The record is keyed by object identity, so
 * only the exact Method instance returned by toVersionedMethod finds its wrapper.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

import com.talnolio.jrebel.android.NameTable;
import com.talnolio.jrebel.android.SignatureRegistry;
import com.talnolio.jrebel.android.runtime.json.classinfo.SignatureKey;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionMethodHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionUtil;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicMethodHelper {

  private static final Logger log = LoggerFactory.getLogger(DynamicMethodHelper.class);
  /**
   * Entries are added on every toVersionedMethod call and never removed here.
   */
  private static final Map<Method, MethodWrapper> wrappersByMethod = new IdentityHashMap<Method, MethodWrapper>(256);

  public static Method toVersionedMethod(MethodWrapper wrapper, Class<?>[] exceptionTypes, Class<?> clazz, ClassLoader classLoader) {
    // Only wrappers whose original flag is false are accepted.
    if (wrapper.isOriginal()) {
      throw new IllegalStateException("Versioned method expected.");
    }

    Method method;
    try {
      // The selector takes an int and an Object array.
      method = clazz.getDeclaredMethod("__jr_selector__", new Class[]{int.class, Object[].class});
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    // Each getDeclaredMethod call yields a fresh Method object, so every call adds a new identity
    // entry for this wrapper.
    wrappersByMethod.put(method, wrapper);
    return method;
  }

  public static MethodWrapper getWrapper(Method method) {
    return wrappersByMethod.get(method);
  }

  public static Method getMethod(Object proxy, Method method, Integer versionId) {
    // The version id selects a signature entry whose ni and pi indexes give the name and the
    // parameter descriptor in the name table.
    SignatureKey entry = SignatureRegistry.getSignatureTable().getKey(versionId);
    NameTable registry = SignatureRegistry.getNameTable();

    String nameDesc = registry.getName(entry.ni);
    String paramsDesc = registry.getDescriptor(entry.pi);
    ClassLoader classLoader = proxy.getClass().getClassLoader();

    // Argument types are parsed from the descriptor and loaded through the proxy class's own class
    // loader.
    final String descriptor = Type.getType(paramsDesc).getDescriptor();
    final Class[] argTypes = ReflectionUtil.toClassTypes(Type.getArgumentTypes(descriptor), classLoader);

    // Only the proxy's direct interfaces are searched.
    final Method foundMethod = findMethod(proxy.getClass().getInterfaces(), nameDesc, argTypes);
    log.debug("getMethod {} {} {} -> {}", ObjectUtils.identityToString(proxy), method, versionId, foundMethod);

    return foundMethod;
  }

  /**
   * Tries each interface in order and returns the first match; if every lookup fails, the error
   * carries the message of the first failure.
   */
  private static Method findMethod(Class<?>[] interfaces, String name, Class<?>[] argTypes) {
    NoSuchMethodError nsme = null;
    for (Class iface : interfaces) {
      try {
        return ReflectionMethodHelper.getMethod(iface, name, argTypes);
      } catch (NoSuchMethodException ex) {
        if (nsme == null) {
          nsme = new NoSuchMethodError(ex.getMessage());
        }
      }
    }

    throw nsme;
  }
}
