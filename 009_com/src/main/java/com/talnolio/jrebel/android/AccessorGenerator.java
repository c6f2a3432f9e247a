/*
 * Builds, with ASM, the bytecode of three generated classes used for class reloading: an accessor
 * interface, an accessor class that implements it, and a locator class that fetches a runtime
 * object. Each method body in the accessor class loads its arguments and makes a static call into
 * the class named by classInfo.getVersionedName(), returning that call's result unchanged.
 * generateInterface declares abstract methods from the loaded version, and generateAccessor emits
 * bodies for them, using the same Conventions and NameUtil calls to build names. pendingMethods
 * starts as the loaded version's methods, and addStaticForwarders removes an entry for each
 * current static method. Any static methods still left in the set get a has-method that returns
 * false.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelClassLoaderUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.talnolio.jrebel.android.runtime.runtime.accessor.AccessorInterface;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Implementing Opcodes only brings the access flags and opcodes into scope, so they can be used
 * unqualified.
 */
public class AccessorGenerator implements Opcodes {

  private final String className;

  /**
   * COMPUTE_MAXS makes ASM work out max stack and locals itself, which is why the generated
   * methods can pass 0, 0 to visitMaxs; stack map frames are not computed.
   */
  private final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);

  private final ClassInfo classInfo;

  /**
   * Loaded-version methods that have not yet been matched by a current static method;
   * addStaticForwarders removes entries from it and then reads what is left.
   */
  private final Set<MethodInfo> pendingMethods;

  private final RuntimeOptions context;

  private AccessorGenerator(String className, ClassInfo classInfo, RuntimeOptions context) {
    this.className = className;
    this.classInfo = classInfo;
    // The new HashSet is a separate set, so removing entries here leaves the collection in
    // classInfo.loadedInfo as it was.
    this.pendingMethods = new HashSet<>(classInfo.loadedInfo.getMethods());
    this.context = context;
  }

  /**
   * Writes the accessor class and returns the finished class file; it extends Object and
   * implements the accessor interface whose name is derived from className, while its own name
   * comes from the loaded class name and the version string.
   */
  public static byte[] generateAccessor(String className,
                                        ClassInfo classInfo,
                                        RuntimeOptions context) {
    AccessorGenerator generator = new AccessorGenerator(className, classInfo, context);
    String accessorInterfaceName = Conventions.accessorInterfaceClassName(generator.className);
    // Conventions.accessorClassName is given a dotted name, so the internal name is switched to
    // dots first and the result is switched back to slashes for ASM.
    generator.writer.visit(49, ACC_PUBLIC | ACC_SUPER,
            Conventions.accessorClassName(generator.classInfo.loadedInfo.className.replace('/', '.'), generator.classInfo.getVersionString())
             .replace('.', '/'),
        null,
        "java/lang/Object", new String[]{accessorInterfaceName});
    generator.writer.visitSource("<generated>", null);

    // loadArgs pushes the int, the target object and the argument array but not this, and
    // INVOKESTATIC hands all three to the versioned class's __jr_selector__, which has the same
    // descriptor.
    GeneratorAdapter genSelector = new GeneratorAdapter(
        ACC_PUBLIC | ACC_SYNTHETIC,
        new Method("__jr_selector__",
            "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, generator.writer);
    genSelector.visitCode();
    Label genSelectorLabel0 = new Label();
    genSelector.visitLabel(genSelectorLabel0);
    genSelector.visitLineNumber(50001, genSelectorLabel0);
    genSelector.loadArgs();
    genSelector.visitMethodInsn(INVOKESTATIC, generator.classInfo.getVersionedName(),
        "__jr_selector__",
"(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
    genSelector.returnValue();
    genSelector.visitMaxs(0, 0);
    genSelector.visitEnd();

    // The method name carries NameUtil.packageSuffix of className; generateInterface declares this
    // method with the suffix of loadedInfo.className instead.
    GeneratorAdapter genPackageSelector = new GeneratorAdapter(
        ACC_PUBLIC | ACC_SYNTHETIC,
        new Method("__jr_package_selector__" + NameUtil.packageSuffix(generator.className),
            "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, generator.writer);
    genPackageSelector.visitCode();
    Label genPackageSelectorLabel0 = new Label();
    genPackageSelector.visitLabel(genPackageSelectorLabel0);
    genPackageSelector.visitLineNumber(50001, genPackageSelectorLabel0);
    genPackageSelector.loadArgs();
    genPackageSelector
        .visitMethodInsn(INVOKESTATIC, generator.classInfo.getVersionedName(),
            "__jr_package_selector__" + NameUtil.packageSuffix(generator.className),
"(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
    genPackageSelector.returnValue();
    genPackageSelector.visitMaxs(0, 0);
    genPackageSelector.visitEnd();

    // The static selector takes no target object: only the int and the argument array are
    // forwarded.
    GeneratorAdapter staticSelector = new GeneratorAdapter(
        ACC_PUBLIC | ACC_SYNTHETIC,
        new Method("__jr_static_selector__",
            "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null,
        generator.writer);
    staticSelector.visitCode();
    Label staticSelectorLabel0 = new Label();
    staticSelector.visitLabel(staticSelectorLabel0);
    staticSelector.visitLineNumber(50001, staticSelectorLabel0);
    staticSelector.loadArgs();
    staticSelector.visitMethodInsn(INVOKESTATIC, generator.classInfo.getVersionedName(),
        "__jr_static_selector__",
        "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    staticSelector.returnValue();
    staticSelector.visitMaxs(0, 0);
    staticSelector.visitEnd();

    generator.addStaticForwarders();

    GeneratorAdapter genCheckDefaultMethod = new GeneratorAdapter(
        ACC_PUBLIC | ACC_SYNTHETIC,
        new Method("__jr_is_default_method_override__",
            "(I)Z"), null, null,
        generator.writer);
    genCheckDefaultMethod.visitCode();
    Label isDefaultkLabel0 = new Label();
    genCheckDefaultMethod.visitLabel(isDefaultkLabel0);
    genCheckDefaultMethod.visitLineNumber(50001, isDefaultkLabel0);
    genCheckDefaultMethod.loadArgs();
    genCheckDefaultMethod.visitMethodInsn(INVOKESTATIC, generator.classInfo.getVersionedName(),
            "__jr_is_default_method_override__",
            "(I)Z", false);
    genCheckDefaultMethod.returnValue();
    genCheckDefaultMethod.visitMaxs(0, 0);
    genCheckDefaultMethod.visitEnd();

    // The current version's hasClinit decides whether __rebel_clinit forwards or just returns; the
    // method is emitted either way because generateInterface always declares it.
    boolean hasClInit = classInfo.getCurrent().hasClinit;

    GeneratorAdapter staticSelector2 = new GeneratorAdapter(
        ACC_PUBLIC | ACC_SYNTHETIC,
        new Method("__rebel_clinit",
            Type.getType(Void.TYPE),
            new Type[]{}), null, null,
        generator.writer);
    staticSelector2.visitCode();
    Label staticSelectorLabel2 = new Label();
    staticSelector2.visitLabel(staticSelectorLabel2);
    staticSelector2.visitLineNumber(50001, staticSelectorLabel2);
    if (hasClInit) {
      staticSelector2.visitMethodInsn(INVOKESTATIC, generator.classInfo.getVersionedName(), "__rebel_clinit",
          "()V", false);
    }
    staticSelector2.returnValue();
    staticSelector2.visitMaxs(0, 0);
    staticSelector2.visitEnd();

    // The no-arg constructor runs Object's constructor and then passes the new instance, typed as
    // AccessorInterface, to the static __jr_update__ of className.
    MethodVisitor constructor =
        generator.writer.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "<init>", "()V", null, null);
    constructor.visitCode();
    Label constructorLabel0 = new Label();
    constructor.visitLabel(constructorLabel0);
    constructor.visitLineNumber(50001, constructorLabel0);
    constructor.visitVarInsn(ALOAD, 0);
    constructor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
    constructor.visitVarInsn(ALOAD, 0);
    constructor.visitMethodInsn(INVOKESTATIC, generator.className, "__jr_update__",
        "(" + Type.getDescriptor(AccessorInterface.class) + ")V", false);
    constructor.visitInsn(RETURN);
    constructor.visitMaxs(1, 1);
    constructor.visitEnd();

    return generator.writer.toByteArray();
  }

  /**
   * For each current static method except <clinit>, abstract methods and names starting with
   * __jr_, emits an instance forwarder named by Conventions.staticMethodName that calls the
   * versioned class's method of that name and descriptor, plus a has-method that returns true.
   * After that, each static method still in pendingMethods, except <clinit>, gets only a
   * has-method that returns false.
   */
  private void addStaticForwarders() {
    for (MethodInfo mit : classInfo.getCurrent().getMethods()) {
      if (mit.getName().equals("<clinit>")) {
        continue;
      }
      if ((mit.access & Opcodes.ACC_ABSTRACT) != 0) {
        continue;
      }
      if ((mit.getName().startsWith("__jr_"))) {
        continue;
      }
      // Only static methods produce output; instance methods fall through the loop without effect.
      if ((mit.access & Opcodes.ACC_STATIC) != 0) {
        // The key is a new MethodInfo built from className and this method's access, name,
        // descriptor and exceptions, so the removal takes effect only where MethodInfo equality
        // matches the loaded entry.
        pendingMethods.remove(
            new MethodInfo(className, mit.access, mit.access, mit.getName(), mit.getDescriptor(), mit.getExceptions(),
                context, true));
        String staticName = Conventions.staticMethodName(mit.getName());

        String staticMethodDesc = mit.getDescriptor();
        GeneratorAdapter genSelector = new GeneratorAdapter(
            ACC_PUBLIC | ACC_SYNTHETIC,
            new Method(staticName,
                staticMethodDesc), null, null,
            writer);
        genSelector.visitCode();
        Label genSelectorLabel0 = new Label();
        genSelector.visitLabel(genSelectorLabel0);
        genSelector.visitLineNumber(50002, genSelectorLabel0);
        genSelector.loadArgs();
        genSelector.visitMethodInsn(INVOKESTATIC, classInfo.getVersionedName(), staticName,
            staticMethodDesc, false);
        genSelector.returnValue();
        genSelector.visitMaxs(0, 0);
        genSelector.visitEnd();

        // The has-method takes no arguments and its name is built from the static name and
        // descriptor; it returns a constant true because the current version defines this method.
        GeneratorAdapter hasMethod = new GeneratorAdapter(
            ACC_PUBLIC | ACC_SYNTHETIC,
            new Method(Conventions
                .accessorHasMethodName(staticName, staticMethodDesc),
                Type.getType(Boolean.TYPE),
                new Type[]{}), null, null,
            writer);
        hasMethod.visitCode();
        Label hasMethodLabel0 = new Label();
        hasMethod.visitLabel(hasMethodLabel0);
        hasMethod.visitLineNumber(50001, hasMethodLabel0);
        hasMethod.push(true);
        hasMethod.returnValue();
        hasMethod.visitMaxs(0, 0);
        hasMethod.visitEnd();
      }
    }

    // static methods of the loaded class that the current version no longer has
    for (MethodInfo mit : pendingMethods) {
      // These entries get a has-method but no forwarder, so code that checks the has-method before
      // calling sees false.
      if ((mit.access & Opcodes.ACC_STATIC) != 0 && !mit.getName().equals("<clinit>")) {
        String hasMethodDesc = mit.getDescriptor();
        String methodName = mit.getName();
        String staticName = Conventions.staticMethodName(methodName);

        GeneratorAdapter hasMethod = new GeneratorAdapter(
            ACC_PUBLIC | ACC_SYNTHETIC,
            new Method(Conventions.accessorHasMethodName(staticName, hasMethodDesc),
                Type.getType(Boolean.TYPE),
                new Type[]{}), null, null,
            writer);
        hasMethod.visitCode();
        Label hasMethodLabel0 = new Label();
        hasMethod.visitLabel(hasMethodLabel0);
        hasMethod.visitLineNumber(50001, hasMethodLabel0);
        hasMethod.push(false);
        hasMethod.returnValue();
        hasMethod.visitMaxs(0, 0);
        hasMethod.visitEnd();
      }
    }
  }

  /**
   * Declares the accessor interface for the loaded version. For each static method other than
   * <clinit>, it declares an abstract forwarder with the original descriptor and exceptions and a
   * no-arg boolean has-method. It then declares the package selector, __rebel_clinit and
   * __jr_is_default_method_override__. ClassWriter(0) computes nothing, which is enough here
   * because abstract methods have no code.
   */
  public static byte[] generateInterface(ClassInfo classInfo, RuntimeOptions context) {
    ClassWriter writer = new ClassWriter(0);
    writer.visit(
        49,
        ACC_PUBLIC | ACC_ABSTRACT | ACC_INTERFACE,
        Conventions
            .accessorInterfaceClassName(classInfo.loadedInfo.className),
        null, "java/lang/Object",
        new String[]{Type.getInternalName(AccessorInterface.class)});

    for (MethodInfo mit : classInfo.loadedInfo.getMethods()) {
      if ((mit.access & Opcodes.ACC_STATIC) != 0 && !mit.getName().equals("<clinit>")) {
        // loadedInfo.resolve() runs once for every matching static method, before that method's
        // names are built.
        classInfo.loadedInfo.resolve();
        String staticName = Conventions.staticMethodName(mit.getName());

        String methodDesc = mit.getDescriptor();
        writer.visitMethod(
            ACC_PUBLIC | ACC_ABSTRACT,
            staticName, methodDesc, null, mit.getExceptions());

        String hasMethodName = Conventions
            .accessorHasMethodName(staticName, methodDesc);

        writer.visitMethod(
            ACC_PUBLIC | ACC_ABSTRACT,
            hasMethodName, "()Z", null, null);
      }
    }

    String selectorDesc =
        "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";

    writer.visitMethod(ACC_PUBLIC | ACC_ABSTRACT | ACC_SYNTHETIC,
        "__jr_package_selector__" + NameUtil.packageSuffix(
            classInfo.loadedInfo.className),
        selectorDesc, null, null);

    writer.visitMethod(ACC_PUBLIC | ACC_ABSTRACT | ACC_SYNTHETIC,
        "__rebel_clinit",
        "()V", null, null);

    writer.visitMethod(ACC_PUBLIC | ACC_ABSTRACT | ACC_SYNTHETIC,
        "__jr_is_default_method_override__",
        "(I)Z", null, null);

    return writer.toByteArray();
  }

  /**
   * Builds a class named locatorClassName whose public static final REBEL_RUNTIME field is set in
   * its static initializer. The value is whatever RebelClassLoaderUtil.getRebelRuntime returns for
   * the class loader that defined the locator.
   */
  public static byte[] generateLocator(String locatorClassName) {
    ClassWriter writer = new ClassWriter(0);
    FieldVisitor fv;
    MethodVisitor mv;

    writer.visit(49, ACC_PUBLIC | ACC_SUPER, locatorClassName, null, "java/lang/Object", null);
    writer.visitSource("RebelLocator.java", null);
    {
      fv = writer.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL | ACC_SYNTHETIC, "REBEL_RUNTIME", Type.getDescriptor(RebelRuntime.class), null, null);
      fv.visitEnd();
    }

    {
      mv = writer.visitMethod(ACC_STATIC | ACC_SYNTHETIC, "<clinit>", "()V", null, null);
      // LDC pushes the locator's own Class object, getClassLoader replaces it with its loader,
      // getRebelRuntime replaces that with the runtime, and PUTSTATIC stores it. That needs one
      // stack slot and no locals, which matches visitMaxs(1, 0).
      mv.visitLdcInsn(Type.getObjectType(locatorClassName));
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;", false);
      mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(RebelClassLoaderUtil.class), "getRebelRuntime", "(Ljava/lang/ClassLoader;)" + Type.getDescriptor(RebelRuntime.class), false);
      mv.visitFieldInsn(PUTSTATIC, locatorClassName, "REBEL_RUNTIME", Type.getDescriptor(RebelRuntime.class));
      mv.visitInsn(RETURN);
      mv.visitMaxs(1, 0);
      mv.visitEnd();
    }
    {
      // The constructor only calls Object's constructor; its local variable entry names slot 0 as
      // this for the whole body.
      mv = writer.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "<init>", "()V", null, null);
      mv.visitCode();
      Label l0 = new Label();
      mv.visitLabel(l0);
      mv.visitLineNumber(6, l0);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
      mv.visitInsn(RETURN);
      Label l1 = new Label();
      mv.visitLabel(l1);
      mv.visitLocalVariable("this", "L" + locatorClassName + ";", null, l0, l1, 0);
      mv.visitMaxs(1, 1);
      mv.visitEnd();
    }
    writer.visitEnd();

    return writer.toByteArray();
  }
}
