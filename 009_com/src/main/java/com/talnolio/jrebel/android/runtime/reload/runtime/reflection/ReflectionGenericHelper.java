/*
 * Answers generic-type reflection from the modified version of a class when one exists. A class
 * counts as modified when its loader has a RebelRuntime whose ProxyClassManager for that class
 * name reports isModified; queries then go to the class from loadManaged. Methods are resolved
 * through DynamicMethodHelper wrappers first, then through
 * ReflectionMethodHelper.getVersionedMethod. A constructor is represented on a modified class by a
 * declared method named "__jr_con_nop__" that has the constructor's real parameter types. In every
 * other case the plain reflection result is returned.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.reload.runtime.ProxyClassManager;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelClassLoaderUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicMethodHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class ReflectionGenericHelper {

	@IntegrationHook
	public static TypeVariable<?>[] getTypeParameters(GenericDeclaration decl)
			throws ClassNotFoundException, NoSuchMethodException {
		// Any other GenericDeclaration kind answers through its own getTypeParameters.
		if (decl instanceof Class) {
			return getTypeParameters((Class) decl);
		} else if (decl instanceof Method) {
			return getTypeParameters((Method) decl);
		} else if (decl instanceof Constructor) {
			return getTypeParameters((Constructor) decl);
		} else {
			return decl.getTypeParameters();
		}
	}

	@IntegrationHook
	public static TypeVariable<?>[] getTypeParameters(Class<?> clazz) throws ClassNotFoundException {
		return resolveManagedClass(clazz).getTypeParameters();
	}

	@IntegrationHook
	public static TypeVariable<?>[] getTypeParameters(Method method) throws NoSuchMethodException {
		return ReflectionMethodHelper.getVersionedMethod(method).getTypeParameters();
	}

	@IntegrationHook
	public static TypeVariable<?>[] getTypeParameters(Constructor<?> cons)
			throws ClassNotFoundException, NoSuchMethodException {
		// The stub method stands in for the constructor only when the class is modified.
		Method stub = findConstructorStub(cons);
		if (stub != null) {
			return stub.getTypeParameters();
		} else {
			return cons.getTypeParameters();
		}
	}

	@IntegrationHook
	public static Type getGenericSuperclass(Class<?> clazz) throws ClassNotFoundException {
		return resolveManagedClass(clazz).getGenericSuperclass();
	}

	@IntegrationHook
	public static Type[] getGenericInterfaces(Class<?> clazz) throws ClassNotFoundException {
		return resolveManagedClass(clazz).getGenericInterfaces();
	}

	@IntegrationHook
	public static Type[] getGenericParameterTypes(Method method) throws NoSuchMethodException {
		MethodWrapper methodWrapper = DynamicMethodHelper.getWrapper(method);
		// A wrapper yields plain resolved Class objects built from argument type names, so no
		// generic information is kept here.
		if (methodWrapper != null) {
			return ReflectionUtil.toClassTypesFromNames(methodWrapper.getArgumentTypes(), method.getDeclaringClass().getClassLoader());
		}

		method = ReflectionMethodHelper.getVersionedMethod(method);
		Type[] parameterTypes = method.getGenericParameterTypes();
		if (method.getDeclaringClass().getName().contains("$$M$")) {
			// versioned methods carry an extra leading parameter
			if (parameterTypes.length > 0 && parameterTypes[0] instanceof Class) {
				Type[] actualParameterTypes = new Type[parameterTypes.length - 1];
				System.arraycopy(parameterTypes, 1, actualParameterTypes, 0, actualParameterTypes.length);
				parameterTypes = actualParameterTypes;
			}
		}
		return parameterTypes;
	}

	@IntegrationHook
	public static Type getGenericReturnType(Method method) throws NoSuchMethodException {
		MethodWrapper methodWrapper = DynamicMethodHelper.getWrapper(method);
		if (methodWrapper != null) {
			// As with parameters, the wrapper path returns the resolved Class of the return type
			// name.
			return ReflectionUtil.toClassType(methodWrapper.getReturnType(), method.getDeclaringClass().getClassLoader());
		}
		return ReflectionMethodHelper.getVersionedMethod(method).getGenericReturnType();
	}

	@IntegrationHook
	public static Type[] getGenericExceptionTypes(Method method) throws NoSuchMethodException {
		MethodWrapper methodWrapper = DynamicMethodHelper.getWrapper(method);
		if (methodWrapper != null) {
			// The wrapper resolves its exception types with the declaring class's loader.
			return methodWrapper.getRealExceptionTypes(method.getDeclaringClass().getClassLoader());
		}
		return ReflectionMethodHelper.getVersionedMethod(method).getGenericExceptionTypes();
	}

	@IntegrationHook
	public static Type[] getGenericParameterTypes(Constructor<?> cons)
			throws ClassNotFoundException, NoSuchMethodException {
		Method stub = findConstructorStub(cons);
		if (stub != null) {
			return stub.getGenericParameterTypes();
		} else {
			return cons.getGenericParameterTypes();
		}
	}

	@IntegrationHook
	public static Type getGenericType(Field field) throws ClassNotFoundException, NoSuchFieldException {
		Class<?> clazz = field.getDeclaringClass();
		RebelRuntime runtime = RebelClassLoaderUtil.getRebelRuntime(clazz.getClassLoader());
		if (runtime != null) {
			ProxyClassManager mgr = runtime.getClassManager(clazz.getName());
			if (mgr != null && mgr.isModified()) {
				clazz = mgr.loadManaged();
				field = clazz.getDeclaredField(field.getName());
			}
		}
		return field.getGenericType();
	}

	/**
	 * Returns clazz unchanged when there is no runtime, no manager, or the class is not modified.
	 */
	private static Class<?> resolveManagedClass(Class<?> clazz) throws ClassNotFoundException {
		Class<?> resolved = clazz;
		RebelRuntime runtime = RebelClassLoaderUtil.getRebelRuntime(clazz.getClassLoader());
		if (runtime != null) {
			ProxyClassManager mgr = runtime.getClassManager(clazz.getName());
			if (mgr != null && mgr.isModified()) {
				resolved = mgr.loadManaged();
			}
		}
		return resolved;
	}

	/**
	 * Returns null when there is no runtime, no manager, or the class is unmodified. On a modified
	 * class, a missing stub raises NoSuchMethodException. Parameter types come from
	 * ReflectionConstructorHelper.getParameterTypes, so a wrapping constructor is looked up with
	 * its real argument types and must already be registered there.
	 */
	private static Method findConstructorStub(Constructor<?> cons) throws ClassNotFoundException,
			NoSuchMethodException {
		Class<?> clazz = cons.getDeclaringClass();
		RebelRuntime runtime = RebelClassLoaderUtil.getRebelRuntime(clazz.getClassLoader());
		if (runtime == null) {
			return null;
		}
		ProxyClassManager mgr = runtime.getClassManager(clazz.getName());
		if (mgr != null && mgr.isModified()) {
			clazz = mgr.loadManaged();
			return clazz.getDeclaredMethod("__jr_con_nop__", ReflectionConstructorHelper.getParameterTypes(cons));
		}
		return null;
	}

}
