package com.zt.jrebel.android.service.instrument.util;

import com.talnolio.jrebel.android.ClassContext;
import com.talnolio.jrebel.android.ClassDescriptor;
import com.talnolio.jrebel.android.ClassRepository;
import com.talnolio.jrebel.android.ClassInfo;
import com.talnolio.jrebel.android.FieldInfo;
import com.talnolio.jrebel.android.LambdaBytecodeUtils;
import com.talnolio.jrebel.android.MethodInfo;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LookupUtil {
	private static final Logger log = LoggerFactory.getLogger(LookupUtil.class);

	/**
	 * Indicates that reflective lookup would result in
	 * linkage errors at runtime.
	 */
	public static class MissingDependencyException extends Exception {
	}

	/**
	 * Indicates that lookup of reflective instructions was
	 * successful.
	 */
	public static final class LookupResult {
		/**
		 * Whether the member was found in the current info of the class version.
		 */
		public final boolean resolvedByTable;
		/**
		 * Modifiers indicate the return value's runtime access flags.
		 */
		public final int modifiers;
		/**
		 * The class in which the member was found.
		 */
		public final ClassDescriptor owner;

		public LookupResult(boolean resolvedByTable, int modifiers, ClassDescriptor owner) {
			this.resolvedByTable = resolvedByTable;
			this.modifiers = modifiers;
			this.owner = owner;
		}
	}

	private LookupUtil() {
	}

	private static boolean isSamePackage(ClassDescriptor a, ClassDescriptor b) {
		String pa = a.name.replace('/', '.');
		String pb = b.name.replace('/', '.');

		int ia = pa.lastIndexOf('.');
		int ib = pb.lastIndexOf('.');

		if (ia >= 0 && ib >= 0) {
			return pa.substring(0, ia).equals(pb.substring(0, ib));
		} else if (ia == ib) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isAccessibleFrom(ClassDescriptor sourceRef, ClassDescriptor targetRef) {
		int modifiers = targetRef.modifiers;

		return Modifier.isPublic(modifiers)
				|| isSamePackage(sourceRef, targetRef)
				|| Modifier.isProtected(modifiers);
	}

	public static boolean isAccessible(int modifiers, ClassDescriptor sourceRef, ClassDescriptor targetRef, boolean extend) {
		if (Modifier.isPublic(modifiers)) {
			return true;
		} else if (extend && Modifier.isProtected(modifiers)) {
			boolean extendFound = false;

			if (targetRef == sourceRef) {
				extendFound = true;
			} else {
				ClassDescriptor superClass = sourceRef.getSuperClass();
				ClassDescriptor[] sourceInterfaces = sourceRef.getInterfaces();

				while (superClass != null) {
					boolean found = false;
					if (targetRef.interfaced) {
						for (ClassDescriptor i : sourceInterfaces) {
							if (targetRef == i) {
								found = true;
								break;
							}
						}
					}

					if (found || targetRef == superClass) {
						extendFound = true;
						break;
					}

					superClass = superClass.getSuperClass();
					if (superClass != null) {
						sourceInterfaces = superClass.getInterfaces();
					}
				}
			}

			if (extendFound) {
				return true;
			}
		}

		if (!Modifier.isPrivate(modifiers)
				&& isSamePackage(sourceRef, targetRef)) {
			return true;
		} else {
			if (extend && Modifier.isPrivate(modifiers)) {
				return sourceRef == targetRef;
			}
			return false;
		}
	}

	private static List<ClassDescriptor> getHierarchy(ClassDescriptor ref, boolean interfaced) {
		List<ClassDescriptor> classes = new ArrayList<ClassDescriptor>();

		List<ClassDescriptor> interfacesHierarchy = interfaced ? new ArrayList<ClassDescriptor>(3) : null;
		for (ClassDescriptor superClass = ref; superClass != null; superClass = superClass.getSuperClass()) {
			if (interfaced) {
				interfacesHierarchy.clear();
				interfacesHierarchy.add(superClass);

				while (interfacesHierarchy.size() > 0) {
					ClassDescriptor current = interfacesHierarchy.remove(0);
					classes.add(current);

					try {
						for (ClassDescriptor interfaceClass : current.getInterfaces()) {
							if (interfaceClass != null) {
								interfacesHierarchy.add(interfaceClass);
							}
						}
					} catch (Throwable e) {
						log.debug("could not find interfaces for {} because of {}", current, e.getMessage());
					}
				}
			} else {
				classes.add(superClass);
			}
		}

		if (ref.interfaced) {
			classes.add(ClassDescriptor.objectType);
		}

		return classes;
	}

	/**
	 * Resolves a class reference by its name.
	 *
	 * @param owner     the class context used for resolving
	 * @param className the resolved target instruction class name
	 * @return the resolved class
	 * @throws MissingDependencyException thrown when class reference resolving caused errors
	 */
	public static ClassDescriptor findClass(ClassContext owner, String className) throws MissingDependencyException {
		try {
			return owner.classInfo.findClass(className.replace('/', '.'));
		} catch (ClassNotFoundException e) {
			throw new MissingDependencyException();
		} catch (NoClassDefFoundError e) {
			throw new MissingDependencyException();
		}
	}

	/**
	 * Looks up a field's most current state.
	 *
	 * @param ownerRef    the resolved class context where
	 *                    the determination of field access is determined
	 * @param targetRef   the resolved target belonging to the instruction
	 * @param fieldName   the field for which lookup is performed for
	 * @param fieldDesc   the field's descriptor type
	 * @param fieldStatic whether or not field is static
	 * @return the record of the result or null if lookup unsuccessful
	 * @throws MissingDependencyException thrown when class reference resolving caused errors
	 */
	public static LookupResult findField(ClassDescriptor ownerRef, ClassDescriptor targetRef, String fieldName, String fieldDesc,
	                                     boolean fieldStatic) throws MissingDependencyException {
		try {
			List<ClassDescriptor> hierarchy = getHierarchy(targetRef, fieldStatic);
			while (!hierarchy.isEmpty()) {
				ClassDescriptor targetClassLookup = hierarchy.remove(0);

				if (!isAccessibleFrom(ownerRef, targetClassLookup)) {
					continue;
				}

				ClassDescriptor resolvedTargetReference = targetClassLookup;

				ClassInfo targetClassVersion = resolvedTargetReference.loader.getClassInfo(resolvedTargetReference);
				if (targetClassVersion != null) {
					FieldInfo resolved = targetClassVersion.getCurrent().findField(fieldName, fieldDesc);
					if (resolved != null
							&& Modifier.isStatic(resolved.access) == fieldStatic
							&& isAccessible(resolved.access, ownerRef, targetClassLookup, true)) {
						return new LookupResult(true, resolved.access, resolvedTargetReference);
					}
				} else {
					try {
						ClassInfo declaringVersion = resolvedTargetReference.loader.getClassInfo(resolvedTargetReference);
						Iterator<?> fields = declaringVersion == null ? Collections.emptyIterator() : declaringVersion.baseInfo.getFields().iterator();
						FieldInfo var;
						do {
							if (!fields.hasNext()) {
								throw new NoSuchFieldException(fieldName);
							}
							var = (FieldInfo) fields.next();
						} while (!var.getName().equals(fieldName));

						int modifiers = var.access;

						if (fieldDesc.equals(var.getDescriptor()) && Modifier.isStatic(modifiers) == fieldStatic) {
							return isAccessible(modifiers, ownerRef, targetClassLookup, true)
									? new LookupResult(false, modifiers, resolvedTargetReference)
									: null;
						}
					} catch (NoSuchFieldException e) {
						// field not declared here, try the next class
					}
				}
			}
			return null;
		} catch (NoClassDefFoundError e) {
			throw new MissingDependencyException();
		}
	}

	/**
	 * Looks up a static method's most current state.
	 *
	 * @param ownerRef   the resolved class context where
	 *                   the determination of method access is determined
	 * @param targetRef  the resolved target belonging to the instruction
	 * @param methodName the method name for which lookup is performed for
	 * @param methodDesc the method's descriptor type
	 * @param itf        not used by the lookup
	 * @return the record of the result or null if lookup unsuccessful
	 * @throws MissingDependencyException thrown when class reference resolving caused errors
	 */
	public static LookupResult findStaticMethod(ClassDescriptor ownerRef, ClassDescriptor targetRef, String methodName,
	                                            String methodDesc, boolean itf) throws MissingDependencyException {
		List<ClassDescriptor> hierarchy = getHierarchy(targetRef, false);
		try {
			while (!hierarchy.isEmpty()) {
				ClassDescriptor currentInterfaceReference = hierarchy.remove(0);
				if (currentInterfaceReference == null || currentInterfaceReference.loader == null) {
					continue;
				}

				ClassInfo targetClassVersion = currentInterfaceReference.loader.getClassInfo(currentInterfaceReference);
				if (targetClassVersion != null) {
					MethodInfo resolved = targetClassVersion.getCurrent().findMethod(methodName, methodDesc);
					if (resolved != null && Modifier.isStatic(resolved.access)) {
						return new LookupResult(true, resolved.access, currentInterfaceReference);
					}
				} else {
					try {
						MethodInfo resolved = getDeclaredMethod(currentInterfaceReference, methodName, methodDesc);
						int modifiers = resolved.access;
						if (Modifier.isStatic(modifiers)) {
							return new LookupResult(false, modifiers, currentInterfaceReference);
						}
					} catch (NoSuchMethodException e) {
						// method not declared here, try the next class
					}
				}
			}
			return null;
		} catch (NoClassDefFoundError e) {
			throw new MissingDependencyException();
		}
	}

	/**
	 * Looks up a virtual method's most current state.
	 *
	 * @param ownerRef       the resolved class context where
	 *                       the determination of method access is determined
	 * @param targetRef      the resolved target belonging to the instruction
	 * @param methodName     the method name for which lookup is performed for
	 * @param methodDesc     the method's descriptor type
	 * @param instrumentable whether the method is looked up in the current class info rather than the loaded one
	 * @return the record of the result or null if lookup unsuccessful
	 * @throws MissingDependencyException thrown when class reference resolving caused errors
	 */
	public static LookupResult findVirtualMethod(ClassDescriptor ownerRef, ClassDescriptor targetRef, String methodName,
	                                             String methodDesc, boolean instrumentable)
			throws MissingDependencyException {
		if (!isAccessibleFrom(ownerRef, targetRef)) {
			return null;
		}

		List<ClassDescriptor> hierarchy = getHierarchy(targetRef, true);
		try {
			while (!hierarchy.isEmpty()) {
				ClassDescriptor currentTarget = hierarchy.remove(0);
				if (currentTarget == null) {
					log.info("target class was null when looking for method on {}", targetRef);
					continue;
				}

				ClassInfo targetClassVersion = currentTarget.loader.getClassInfo(currentTarget);
				if (targetClassVersion != null) {
					MethodInfo newLookUp = instrumentable
							? targetClassVersion.getCurrent().findMethod(methodName, methodDesc)
							: targetClassVersion.loadedInfo.findMethod(methodName, methodDesc);
					if (newLookUp != null && !Modifier.isStatic(newLookUp.access)) {
						if (!isAccessible(newLookUp.access, ownerRef, currentTarget, true)) {
							return null;
						}

						// visibility differs between the loaded and the current version
						boolean androidRelookup = false;
						ClassInfo currentClassVersion = currentTarget.loader.getClassInfo(currentTarget);

						if (currentClassVersion != null) {
							MethodInfo currentInfoEntry = currentClassVersion.loadedInfo
									.findMethod(methodName, methodDesc);
							MethodInfo targetInfoEntry = currentClassVersion.getCurrent()
									.findMethod(methodName, methodDesc);

							if (currentInfoEntry != null && targetInfoEntry != null) {
								boolean currentClassVersionInfoEntryPublicOrProtected =
										Modifier.isPublic(currentInfoEntry.access)
												|| Modifier.isProtected(currentInfoEntry.access);
								boolean lookupEntryPublicOrProtected =
										Modifier.isPublic(targetInfoEntry.access)
												|| Modifier.isProtected(targetInfoEntry.access);
								androidRelookup =
										currentClassVersionInfoEntryPublicOrProtected
												!= lookupEntryPublicOrProtected;
							}
						}

						if (androidRelookup && !instrumentable) {
							break;
						}
						MethodInfo methodInfo = newLookUp;
						return new LookupResult(false, methodInfo.access, currentTarget);
					}
				} else {
					try {
						MethodInfo declaredMethod = getDeclaredMethod(currentTarget, methodName, methodDesc);
						int modifiers = declaredMethod.access;

						if (!Modifier.isStatic(modifiers)) {
							return isAccessible(modifiers, ownerRef, currentTarget, true)
									? new LookupResult(false, modifiers, currentTarget)
									: null;
						}
					} catch (NoSuchMethodException e) {
						// method not declared here, try the next class
					}
				}
			}

			return null;
		} catch (NoClassDefFoundError e) {
			throw new MissingDependencyException();
		}
	}

	/**
	 * Looks up a constructor method's most current state.
	 *
	 * @param ownerRef   the resolved class context where
	 *                   the determination of constructor access is determined
	 * @param targetRef  the resolved target belonging to the instruction
	 * @param methodDesc the constructor's descriptor type
	 * @return the record of the result or null if lookup unsuccessful
	 * @throws MissingDependencyException thrown when class reference resolving caused errors
	 */
	public static LookupResult findConstructor(ClassDescriptor ownerRef, ClassDescriptor targetRef, String methodDesc)
			throws MissingDependencyException {

		try {
			ClassInfo targetClassVersion = targetRef.loader.getClassInfo(targetRef);
			if (targetClassVersion != null) {
				MethodInfo resolved = targetClassVersion.loadedInfo.findConstructor("<init>", methodDesc);
				if (resolved != null && isAccessible(resolved.access, ownerRef, targetRef, true)) {
					return new LookupResult(false, resolved.access, targetRef);
				}
				return null;
			} else {
				ClassRepository classLookup = targetRef.classLookup;
				Type[] argumentTypes = Type.getArgumentTypes(methodDesc);

				ClassDescriptor[] arguments = LambdaBytecodeUtils.resolveTypes(argumentTypes, classLookup);

				if (!isAccessibleFrom(ownerRef, targetRef)) {
					return null;
				}

				try {

					ClassInfo r = targetRef.loader.getClassInfo(targetRef);
					StringBuilder argumentCode = new StringBuilder();
					for (ClassDescriptor argument : arguments) {
						if (ClassDescriptor.isPrimitive(argument)) {
							argumentCode.append(argument.name);
						} else {
							argumentCode.append("L").append(argument.name).append(";");
						}
					}

					String argsStr = argumentCode.toString();
					MethodInfo resolved = r == null ? null : r.baseInfo.findConstructor("<init>", methodDesc);
					if (resolved == null) {
						throw new NoSuchMethodException("<init>" + argsStr);
					}

					int modifiers = resolved.access;
					return isAccessible(modifiers, ownerRef, targetRef, true)
							? new LookupResult(false, modifiers, targetRef)
							: null;
				} catch (NoSuchMethodException e) {
					// no matching constructor
				}

				return null;
			}
		} catch (NoClassDefFoundError e) {
			throw new MissingDependencyException();
		} catch (ClassNotFoundException e) {
			throw new MissingDependencyException();
		}
	}

	private static MethodInfo getDeclaredMethod(ClassDescriptor member, String methodName, String methodDesc)
			throws NoSuchMethodException {
		for (MethodInfo declaredMethod : member.getDeclaredMethods()) {
			if (declaredMethod.getName().equals(methodName)
					&& methodDesc.equals(declaredMethod.getDescriptor())) {
				return declaredMethod;
			}
		}

		StringBuilder builder = new StringBuilder();
		builder.append(Type.getReturnType(methodDesc))
				.append(" ").append(member.name).append(".").append(methodName);

		String argumentsDesc = LambdaBytecodeUtils.describeArguments(Type.getArgumentTypes(methodDesc));
		builder.append(argumentsDesc);
		throw new NoSuchMethodException(builder.toString());
	}
}
