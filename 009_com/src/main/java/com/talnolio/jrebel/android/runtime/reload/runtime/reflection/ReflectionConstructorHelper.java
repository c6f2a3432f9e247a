/*
 * Answers constructor reflection calls using runtime class info from ClassInfoRegistryClient, and
 * falls back to plain reflection when a class has no info or no reflectionInfo. When info exists,
 * the constructor list is built from reflectionInfo wrappers. Wrappers marked original become the
 * class's real declared constructors. All other wrappers become the class's (Object[],
 * JRConPlaceHolder) constructor, which is recorded in wrappersByConstructor together with its real
 * argument and exception types. getParameterTypes, getExceptionTypes and newInstance read that
 * map, so a wrapping constructor must first come out of getDeclaredConstructors or getConstructors
 * before these methods are given it.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection;

import com.talnolio.jrebel.android.BoxingInfo;
import com.talnolio.jrebel.android.ClassNameNormalizer;
import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.json.reflection.ConstructorWrapper;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.JRConPlaceHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionConstructorHelper {

	private static final Logger log = LoggerFactory.getLogger(ReflectionConstructorHelper.class);
	/**
	 * Keyed by identity, so a lookup finds a wrapper only for the exact Constructor object that
	 * registerWrappedConstructor stored. Entries are added and never removed here.
	 */
	private static final Map<Constructor, ConstructorWrapper> wrappersByConstructor = new IdentityHashMap<Constructor, ConstructorWrapper>(256);

	/**
	 * Each call runs toConstructors again, so every non-original wrapper is registered again and
	 * adds a new map entry. The result follows the wrapper order of reflectionInfo.
	 */
	@IntegrationHook
	public static Constructor[] getDeclaredConstructors(Class<?> clazz) {
		RuntimeClassInfo runtimeClassInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz);
		if (runtimeClassInfo == null || runtimeClassInfo.reflectionInfo == null) {
			return clazz.getDeclaredConstructors();
		}
		List<ConstructorWrapper> declaredConstructors = runtimeClassInfo.reflectionInfo.getDeclaredConstructors();
		List<Constructor> constructors = toConstructors(declaredConstructors, clazz);
		return constructors.toArray(new Constructor[constructors.size()]);
	}

	/**
	 * Null and empty parameterTypes are treated the same. A wrapping constructor is matched on its
	 * wrapper's real argument types: one whose real types are {String} matches {String}, not
	 * {Object[], JRConPlaceHolder}.
	 */
	@IntegrationHook
	public static Constructor getDeclaredConstructor(Class<?> clazz, Class<?>[] parameterTypes) throws NoSuchMethodException {
		RuntimeClassInfo runtimeClassInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz);
		if (runtimeClassInfo == null || runtimeClassInfo.reflectionInfo == null) {
			return clazz.getDeclaredConstructor(parameterTypes);
		}
		// Going through getDeclaredConstructors registers every wrapping constructor first.
		// Without that, the getParameterTypes(c) call below would throw IllegalStateException for
		// it.
		Constructor[] declaredConstructors = getDeclaredConstructors(clazz);
		for (Constructor c : declaredConstructors) {
			ConstructorWrapper constructorWrapper;
			if ((parameterTypes == null || parameterTypes.length == 0) && getParameterTypes(c).length == 0) {
				return c;
			} else if ((constructorWrapper = wrappersByConstructor.get(c)) != null) {
				if (constructorWrapper.getRealArgTypes().length == 0 && (parameterTypes == null || parameterTypes.length == 0)) {
					return c;
				} else if (Arrays.equals(constructorWrapper.getRealArgTypes(), parameterTypes)) {
					return c;
				}
			} else if (Arrays.equals(parameterTypes, getParameterTypes(c))) {
				return c;
			}
		}
		// Also reached when the class has reflection info but no wrapper has these types.
		throw new NoSuchMethodException("No such constructor " + clazz + "(" + Arrays.toString(parameterTypes) + ")");
	}

	/**
	 * Visibility is judged from the wrapper's access flags, not from the JVM constructor's
	 * modifiers. A wrapping constructor is listed whenever its wrapper is public.
	 */
	@IntegrationHook
	public static Constructor[] getConstructors(Class<?> clazz) {
		RuntimeClassInfo runtimeClassInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz);
		if (runtimeClassInfo == null || runtimeClassInfo.reflectionInfo == null) {
			return clazz.getConstructors();
		}
		List<ConstructorWrapper> filteredWrappers = new ArrayList<ConstructorWrapper>();
		List<ConstructorWrapper> declaredConstructors = runtimeClassInfo.reflectionInfo.getDeclaredConstructors();
		for (ConstructorWrapper constructorWrapper : declaredConstructors) {
			if (Modifier.isPublic(constructorWrapper.getAccess())) {
				filteredWrappers.add(constructorWrapper);
			}
		}
		List<Constructor> constructors = toConstructors(filteredWrappers, clazz);
		return constructors.toArray(new Constructor[constructors.size()]);
	}

	@IntegrationHook
	public static Constructor getConstructor(Class<?> clazz, Class<?>[] parameterTypes) throws NoSuchMethodException {
		if (parameterTypes == null) {
			parameterTypes = ArrayUtils.EMPTY_CLASS_ARRAY;
		}
		// A null element is rejected before any lookup, so neither branch below sees it.
		for (int i = 0, parameterTypesLength = parameterTypes.length; i < parameterTypesLength; i++) {
			Class pType = parameterTypes[i];
			if (pType == null) {
				throw new NoSuchMethodException("parameter type is null");
			}
		}
		RuntimeClassInfo runtimeClassInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(clazz);
		if (runtimeClassInfo == null || runtimeClassInfo.reflectionInfo == null) {
			return clazz.getConstructor(parameterTypes);
		}
		Constructor[] constructors = getConstructors(clazz);
		for (Constructor c : constructors) {
			ConstructorWrapper constructorWrapper;
			// This check uses the raw types, where a wrapping constructor always has 2. A wrapped
			// no-argument constructor is therefore matched on the next branch, because
			// Arrays.equals({}, {}) is true.
			if (parameterTypes.length == 0 && c.getParameterTypes().length == 0) {
				return c;
			} else if ((constructorWrapper = wrappersByConstructor.get(c)) != null &&
					Arrays.equals(constructorWrapper.getRealArgTypes(), parameterTypes)) {
				return c;
			} else if (Arrays.equals(parameterTypes, c.getParameterTypes())) {
				return c;
			}
		}
		throw new NoSuchMethodException("no such constructor " + clazz.getName() + "." + Arrays.toString(parameterTypes));
	}

	/**
	 * Argument type names are resolved with fromClazz's class loader. The output holds one
	 * constructor per wrapper, in input order.
	 */
	private static List<Constructor> toConstructors(List<ConstructorWrapper> constructorWrappers, Class<?> fromClazz) {
		List<Constructor> constructors = new ArrayList<Constructor>();
		ClassLoader classLoader = fromClazz.getClassLoader();
		for (ConstructorWrapper constructorWrapper : constructorWrappers) {
			Class[] parameterTypes = ReflectionUtil.toClassTypesFromNames(constructorWrapper.getArgumentTypes(), classLoader);
			Constructor constructor;
			if (constructorWrapper.isOriginal()) {
				constructor = findDeclaredConstructor(fromClazz, parameterTypes);
			} else {
				constructor = registerWrappedConstructor(constructorWrapper, parameterTypes, fromClazz);
			}
			constructors.add(constructor);
		}
		return constructors;
	}

	/**
	 * NoClassDefFoundError passes through unchanged. Anything else, such as NoSuchMethodException,
	 * is wrapped in an unchecked RuntimeException.
	 */
	private static Constructor findDeclaredConstructor(Class<?> clazz, Class<?>[] parameterTypes) {
		try {
			return clazz.getDeclaredConstructor(parameterTypes);
		} catch (Throwable e) {
			if (e instanceof NoClassDefFoundError) {
				throw (NoClassDefFoundError) e;
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * The real types are attached to the wrapper before the map entry is stored. A class without
	 * the (Object[], JRConPlaceHolder) constructor ends up as a RuntimeException.
	 */
	private static Constructor registerWrappedConstructor(ConstructorWrapper constructorWrapper, Class<?>[] parameterTypes, Class<?> fromClazz) {
		try {
			Constructor wrappingCon = fromClazz.getDeclaredConstructor(Object[].class, JRConPlaceHolder.class);
			constructorWrapper.addRealArgTypes(parameterTypes);
			constructorWrapper.addRealExceptionTypes(ReflectionUtil.toClassTypesFromNames(constructorWrapper.getExceptions(), fromClazz.getClassLoader()));
			wrappersByConstructor.put(wrappingCon, constructorWrapper);
			return wrappingCon;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Without class info, this defers to newInstanceWithFallback. Otherwise it checks arity
	 * against the real argument types, rejects abstract classes using runtimeClassInfo.flags, and
	 * then calls the constructor. Any Throwable leaves through sneakyThrow, so checked exceptions
	 * such as InstantiationException reach the caller undeclared.
	 */
	@IntegrationHook
	public static Object newInstance(Constructor con, Object[] args) {
		try {
			RuntimeClassInfo runtimeClassInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(con.getDeclaringClass());
			if (null == runtimeClassInfo || null == runtimeClassInfo.reflectionInfo) {
				return newInstanceWithFallback(null, con, args);
			}

			// The match must be exact on the raw signature: two parameters, Object[] followed by
			// JRConPlaceHolder.
			boolean modifiedConstructor = con.getParameterTypes().length == 2 && con.getParameterTypes()[0] == Object[].class &&
					con.getParameterTypes()[1] == JRConPlaceHolder.class;

			// Example: real types {String, int} with args {"a"} gives 2 against 1, which throws
			// "expected 2, got 1". A null args array counts as 0.
			int parameterTypes = getParameterTypes(con).length;
			int argumentLength = args == null ? 0 : args.length;
			if (parameterTypes != argumentLength) {
				throw new IllegalArgumentException("wrong number of arguments; expected " + parameterTypes + ", got " + argumentLength);
			}

			if (Modifier.isAbstract(runtimeClassInfo.flags)) {
				throw new InstantiationException("cannot instatiate abstract class " + con.getDeclaringClass());
			}

			try {
				if (modifiedConstructor) {
					// versioned con
					Object result = null;
					ConstructorWrapper constructorWrapper = wrappersByConstructor.get(con);
					if (constructorWrapper == null) {
						throw new InstantiationException("unable to create new instance!");
					}
					// Converts the dotted name to slash form, for example a.b.C to a/b/C, as
					// findConstructorEntry expects.
					String owner = con.getDeclaringClass().getName().replace('.', '/');
					ConstructorCacheEntry originalCon = ClassNameNormalizer.getInstance().findConstructorEntry(owner, constructorWrapper.getDesc());
					if (originalCon == null) {
						throw new InstantiationException("unable to create new instance!");
					}
					int index = 0;
					for (Class type : getParameterTypes(con)) {
						// Null passes only for non-primitive types. For a primitive type such as
						// int, isInstance is always false, so an Integer argument passes only
						// through BoxingInfo.isPrimitiveConvertible. Argument numbers in the
						// message start at 1.
						if (args[index] == null ? type.isPrimitive() : (!type.isInstance(args[index]) && !BoxingInfo.isPrimitiveConvertible(type, args[index]))) {
							throw new IllegalArgumentException("argument " + (index + 1) + " should have type " + type.getName() + ", got " +
									(args[index] == null ? "null" : args[index].getClass().getName()));
						}
						index++;
					}
					JRConPlaceHolder placeHolder1 = new JRConPlaceHolder(ClassNameNormalizer.getInstance().getPlaceHolderKey(originalCon));
					// The whole args array goes in as the single Object[] parameter, next to the
					// placeholder built from the cache entry's key.
					result = con.newInstance(args, placeHolder1);
					return result;
				}

				return con.newInstance(args);
			} catch (InvocationTargetException e) {
				// An IllegalArgumentException thrown inside the constructor body reaches the
				// caller unwrapped. Other causes stay inside the InvocationTargetException.
				if (e.getCause() instanceof IllegalArgumentException) {
					throw (IllegalArgumentException) e.getCause();
				}
				throw e;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * calledDirectlyFrom is used only when con is null. If the plain call fails with
	 * IllegalAccessException, this re-checks the access rules by hand against a caller class taken
	 * from the stack. It then calls setAccessible and retries only when those checks pass.
	 */
	@SuppressWarnings("unchecked")
	static <T> T newInstanceWithFallback(Class<T> calledDirectlyFrom, Constructor<T> con, Object args[])
			throws IllegalAccessException, InstantiationException, InvocationTargetException {
		try {
			if (con == null) {
				return calledDirectlyFrom.newInstance();
			} else {
				return con.newInstance(args);
			}
		} catch (IllegalAccessException ex) {
			Class clazz = calledDirectlyFrom != null ? calledDirectlyFrom : con.getDeclaringClass();
			// The checks below treat the class at index 4 of the current thread's stack trace as
			// the caller.
			String callerClassName = Thread.currentThread().getStackTrace()[4].getClassName();
			// Packages are compared with ClassUtils.getPackageName. For example, a.b.C and a.b.D
			// both give a.b, so crossPackage is false.
			boolean crossPackage = !ClassUtils.getPackageName(clazz.getName()).equals(ClassUtils.getPackageName(callerClassName));
			if (!Modifier.isPublic(clazz.getModifiers()) && crossPackage) {
				// The message is rebuilt only when the original one names this helper. The report
				// then names the caller class taken from the stack.
				if (ex.getMessage().contains(ReflectionConstructorHelper.class.getName())) {
					throw new IllegalAccessException(clazz + " is not accessible from class " + callerClassName);
				}
				throw ex;
			}

			// On the class-level path, the no-argument declared constructor is looked up here. If
			// it is missing, the result is InstantiationException.
			if (con == null) {
				try {
					con = clazz.getDeclaredConstructor();
				} catch (NoSuchMethodException e) {
					throw new InstantiationException("Could not find default constructor of " + clazz);
				}
			}
			// Private allows only the same class name. Protected and package-private require the
			// same package. Public always passes.
			int m = con.getModifiers();
			if (Modifier.isPrivate(m)) {
				if (!callerClassName.equals(clazz.getName())) {
					throw new IllegalAccessException("private " + clazz.getName() + "() is not accessible from class " + callerClassName);
				}
			} else if (Modifier.isProtected(m)) {
				if (crossPackage) {
					throw new IllegalAccessException("protected " + clazz.getName() + "() is not accessible from class " + callerClassName);
				}
			} else if (!Modifier.isPublic(m) && crossPackage) {
				throw new IllegalAccessException(clazz.getName() + "() is not accessible from class " + callerClassName);
			}
			con.setAccessible(true);
			return con.newInstance(args);
		}
	}

	/**
	 * A constructor with two raw parameters whose second is JRConPlaceHolder reports its wrapper's
	 * real argument types, and throws IllegalStateException if it was never registered. Every
	 * other constructor reports its plain types.
	 */
	@IntegrationHook
	public static Class<?>[] getParameterTypes(Constructor con) {
		if (con.getParameterTypes().length == 2 && con.getParameterTypes()[1] == JRConPlaceHolder.class) {
			ConstructorWrapper constructorWrapper = wrappersByConstructor.get(con);
			if (constructorWrapper == null) {
				throw new IllegalStateException("no con wrapper stored for con " + con);
			}

			return constructorWrapper.getRealArgTypes();
		} else {
			return con.getParameterTypes();
		}
	}

	@IntegrationHook
	public static Class<?>[] getExceptionTypes(Constructor con) {
		if (con.getParameterTypes().length == 2 && con.getParameterTypes()[1] == JRConPlaceHolder.class) {
			ConstructorWrapper constructorWrapper = wrappersByConstructor.get(con);
			if (constructorWrapper == null) {
				throw new IllegalStateException("no con wrapper stored for con " + con);
			}
			return constructorWrapper.getRealExceptionTypes();
		} else {
			// For an unwrapped constructor, exception names from a matching wrapper take
			// precedence over the JVM's exception list.
			ConstructorWrapper constructorWrapper = getConstructorWrapper(con);
			if (constructorWrapper != null) {
				return ReflectionUtil.toClassTypesFromNames(constructorWrapper.getExceptions(), con.getDeclaringClass().getClassLoader());
			} else {
				return con.getExceptionTypes();
			}
		}
	}

	/**
	 * A declaring class whose name contains "$$M$" is first replaced by the class that
	 * Conventions.originalClassName names, loaded through the same loader. The method returns the
	 * first wrapper whose resolved argument types equal getParameterTypes(con), or null.
	 */
	public static ConstructorWrapper getConstructorWrapper(Constructor con) {
		Class conDeclaringClass = con.getDeclaringClass();
		if (conDeclaringClass.getName().contains("$$M$")) {
			//versioned constructor. lets retrieves the original class
			try {
				conDeclaringClass = conDeclaringClass.getClassLoader().loadClass(Conventions.originalClassName(conDeclaringClass.getName()));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no proxy class found for versioned class " + conDeclaringClass);
			}
		}

		RuntimeClassInfo declaringClassInfo = ClassInfoRegistryClient.getInstance().resolveClassInfo(conDeclaringClass);
		if (declaringClassInfo == null || declaringClassInfo.reflectionInfo == null) {
			return null;
		}

		List<ConstructorWrapper> constructorWrappers = declaringClassInfo.reflectionInfo.getDeclaredConstructors();

		for (ConstructorWrapper constructorWrapper : constructorWrappers) {
			// A wrapper with a null or empty argument list matches only a constructor with no
			// parameters.
			if (constructorWrapper.getArgumentTypes() != null && constructorWrapper.getArgumentTypes().length != 0) {
				Class[] argumentTypes = ReflectionUtil.toClassTypesFromNames(constructorWrapper.getArgumentTypes(), con.getDeclaringClass().getClassLoader());
				if (Arrays.equals(argumentTypes, getParameterTypes(con))) {
					return constructorWrapper;
				}
			} else if (getParameterTypes(con).length == 0) {
				return constructorWrapper;
			}
		}

		return null;
	}

	/**
	 * The wrapper's access flags take precedence over the constructor's own modifiers.
	 */
	static int getAccessFlags(Constructor con) {
		ConstructorWrapper constructorWrapper = getConstructorWrapper(con);
		if (constructorWrapper != null) {
			return constructorWrapper.getAccess();
		}
		return con.getModifiers();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable propagates as it is. The
		// RuntimeException return type only lets callers write throw sneakyThrow(e), and no value
		// is ever returned.
		throw (T) thrown;
	}
}
