/*
 * Computes common superclasses for ASM frame generation without loading classes. Each type is
 * described from its class file, read as a resource through the given loader or the system loader
 * when it is null, with reflection on java.lang.Object as the fallback when no class file is
 * found. Descriptions are cached per writer by dotted name and built lazily as the hierarchy is
 * walked. Class files older than version 51 always get java/lang/Object.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * ASM class writer that uses proxy class loader to compute common supertypes.
 */
public final class SafeClassWriter2 extends ClassWriter {
	private boolean hasStackMapFrames;
	private ClassLoader classLoader;
	private ClassReader classReader;
	private String className;

	private SafeClassWriter2(VersionedClassReader cr) {
		// Passing the reader lets ASM copy unchanged parts; the second argument becomes the
		// writer's flags, which VersionedClassReader sets to 1.
		super(cr, cr.accessFlagsOffset);
	}

	public static SafeClassWriter2 create(ClassLoader loader, VersionedClassReader cr) {
		// Fields are set after construction but before any writing can call getCommonSuperClass;
		// the private constructor makes this the only way in.
		SafeClassWriter2 ret = new SafeClassWriter2(cr);
		ret.classLoader = loader;
		ret.classReader = cr;
		ret.className = cr.getClassName().replace('/', '.');
		ret.hasStackMapFrames = cr.classVersion >= Opcodes.V1_7;
		return ret;
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		// class files older than version 51 (Java 7)
		if (!hasStackMapFrames) {
			return "java/lang/Object";
		}

		String ret;
		if (type1.equals(type2)) {
			ret = type1;
		} else if ("java/lang/Object".equals(type1) || "java/lang/Object".equals(type2)) {
			ret = "java/lang/Object";
		} else {
			TypeInfo cInfo = findTypeInfo(type1.replace('/', '.'), classLoader);
			TypeInfo dInfo = findTypeInfo(type2.replace('/', '.'), classLoader);
			// If one type is a supertype of the other it wins; if either is an interface the
			// answer is Object; otherwise the first type's superclasses are climbed until one is
			// assignable from the second, so for B and C that both extend A the result is A.
			if (cInfo.isAssignableFrom(dInfo)) {
				ret = cInfo.getName().replace('.', '/');
			} else if (dInfo.isAssignableFrom(cInfo)) {
				ret = dInfo.getName().replace('.', '/');
			} else if (cInfo.isInterface() || dInfo.isInterface()) {
				ret = "java/lang/Object";
			} else {
				do {
					cInfo = cInfo.getSuperTypeInfo();
				} while (!cInfo.isAssignableFrom(dInfo));

				ret = cInfo.getName().replace('.', '/');
			}
		}
		return ret;
	}

	/**
	 * Never evicted, so it lives as long as the writer and each name is read once.
	 */
	private Map<String, TypeInfo> typeCache = new HashMap<String, TypeInfo>(1);

	private TypeInfo findTypeInfo(String typeName, ClassLoader loader) {
		TypeInfo result = typeCache.get(typeName);
		if (result == null) {
			// The class being written is described from its own reader rather than looked up as a
			// resource.
			if (className.equals(typeName)) {
				result = new ReaderTypeInfo(classReader, typeName, loader);
			} else {
				ClassReader classReader = readClassBytes(typeName, loader);
				if (classReader != null) {
					result = new ReaderTypeInfo(classReader, typeName, loader);
				} else {
					// No class file was found, so the type is treated as java.lang.Object.
					result = new ReflectTypeInfo(Object.class);
				}
			}
			typeCache.put(typeName, result);
		}
		return result;
	}

	static abstract class TypeInfo {
		abstract TypeInfo getSuperTypeInfo();

		abstract boolean isInterface();

		abstract String getName();

		abstract SafeClassWriter2.TypeInfo[] getInterfaceInfos();

		/**
		 * Identity first; otherwise walks the superclass chain of type comparing names, since
		 * ReflectTypeInfo builds a new object on each call, then checks interface ancestry, and
		 * java.lang.Object accepts any interface.
		 */
		boolean isAssignableFrom(SafeClassWriter2.TypeInfo type) {
			if (this == type) {
				return true;
			}

			// check super types
			SafeClassWriter2.TypeInfo ti = type;

			// super types are compared by name
			while (ti != null && (ti.getSuperTypeInfo() == null || !ti.getSuperTypeInfo().getName().equals(getName()))) {
				ti = ti.getSuperTypeInfo();
			}

			if (ti != null) {
				return true; // we found it!!!
			}

			if (isInterface() && type.hasAncestorNamed(this)) {
				return true;
			}

			if (type.isInterface() && "java.lang.Object".equals(getName())) {
				return true;
			}

			return false;
		}

		/**
		 * Searches the interfaces of this type and of every superclass by name, recursing into
		 * each interface's own interfaces.
		 */
		private boolean hasAncestorNamed(SafeClassWriter2.TypeInfo clazz) {
			// check the interfaces of this type and its super types
			SafeClassWriter2.TypeInfo ti = this;
			while (ti != null) {
				SafeClassWriter2.TypeInfo[] interfaces = ti.getInterfaceInfos();
				for (int i = 0; i < interfaces.length; i++) {
					SafeClassWriter2.TypeInfo inter = interfaces[i];
					if (inter.getName().equals(clazz.getName()) || inter.hasAncestorNamed(clazz)) {
						return true;
					}
				}
				ti = ti.getSuperTypeInfo();
			}

			return false;
		}
	}

	/**
	 * An inner class so its supertype lookups go through findTypeInfo and share the writer's
	 * cache.
	 */
	final class ReaderTypeInfo extends SafeClassWriter2.TypeInfo {
		private ClassLoader loader;
		private String[] interfaceNames;
		private String superName;
		private int access;
		private String name;

		public ReaderTypeInfo(ClassReader cr, String nameInDotFormat, ClassLoader loader) {
			this.loader = loader;
			this.name = nameInDotFormat;
			this.superName = cr.getSuperName();
			this.interfaceNames = cr.getInterfaces();
			this.access = cr.getAccess();
		}

		@Override
		final String getName() {
			return name;
		}

		@Override
		final SafeClassWriter2.TypeInfo getSuperTypeInfo() {
			if (superName == null) {
				return null;
			} else {
				return findTypeInfo(superName.replace('/', '.'), loader);
			}
		}

		@Override
		final TypeInfo[] getInterfaceInfos() {
			if (interfaceNames == null) {
				return new TypeInfo[0];
			}
			TypeInfo[] ret = new TypeInfo[interfaceNames.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = findTypeInfo(interfaceNames[i].replace('/', '.'), loader);
			}
			return ret;
		}

		@Override
		final boolean isInterface() {
			return (access & Opcodes.ACC_INTERFACE) != 0;
		}
	}

	final static class ReflectTypeInfo extends SafeClassWriter2.TypeInfo {
		private Class<?> clazz;

		ReflectTypeInfo(Class<?> clazz) {
			this.clazz = clazz;
		}

		@Override
		final SafeClassWriter2.TypeInfo getSuperTypeInfo() {
			Class<?> sup = clazz.getSuperclass();
			return sup != null ? new SafeClassWriter2.ReflectTypeInfo(sup) : null;
		}

		@Override
		final boolean isInterface() {
			return clazz.isInterface();
		}

		@Override
		final SafeClassWriter2.TypeInfo[] getInterfaceInfos() {
			Class<?>[] interfaces = clazz.getInterfaces();
			SafeClassWriter2.TypeInfo[] ret = new SafeClassWriter2.TypeInfo[interfaces.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new SafeClassWriter2.ReflectTypeInfo(interfaces[i]);
			}
			return ret;
		}

		@Override
		final String getName() {
			return clazz.getName();
		}

		@Override
		final boolean isAssignableFrom(SafeClassWriter2.TypeInfo type) {
			// When both sides come from reflection, Class.isAssignableFrom decides directly.
			if (type instanceof SafeClassWriter2.ReflectTypeInfo) {
				return clazz.isAssignableFrom(((SafeClassWriter2.ReflectTypeInfo)type).clazz);
			} else {
				return super.isAssignableFrom(type);
			}
		}
	}

	/**
	 * Turns a dotted name such as a.b.C into the resource a/b/C.class and returns null when it is
	 * missing or cannot be read; the stream is closed in every case.
	 */
	private static ClassReader readClassBytes(String name, ClassLoader loader) {
		String resourceName = name.replace('.', '/') + ".class";
		InputStream is;
		if (loader == null) {
			is = ClassLoader.getSystemResourceAsStream(resourceName);
		} else {
			is = loader.getResourceAsStream(resourceName);
		}
		if (is == null) {
			return null;
		}
		try {
			byte[] data = IOUtils.toByteArray(is);
			return new ClassReader(data);
		} catch (IOException e) {
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
}
