package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.lang.reflect.Modifier;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassInfoCollector extends ClassAdapter implements Opcodes {

  private static final Logger logger = LoggerFactory.getLogger(ClassInfoCollector.class);

  protected final ClassInfoData.MemberTable classInfoBuilder;
  private final RuntimeOptions typeRegistry;
  private final boolean warnOnNewClassVersion;

  public ClassInfoCollector(ClassInfoData.MemberTable classInfoBuilder,
                            ClassVisitor classVisitor,
                            RuntimeOptions typeRegistry,
                            boolean warnOnNewClassVersion) {
    super(classVisitor);
    this.classInfoBuilder = classInfoBuilder;
    this.typeRegistry = typeRegistry;
    this.warnOnNewClassVersion = warnOnNewClassVersion;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (!warnOnNewClassVersion && version > V1_7) {
      logger.debug("The class file magic number for {} is higher than for JDK 7 class.", name);
    }
    classInfoBuilder.version = version;
    if (classInfoBuilder.access == 0) {
      classInfoBuilder.access = access;
    }
    classInfoBuilder.name = name;
    classInfoBuilder.superName = superName;
    classInfoBuilder.interfaces = interfaces;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    if (!classInfoBuilder.name.equals(name)) {
      InnerClassEntry innerClassEntry = new InnerClassEntry(name, outerName, access);
      classInfoBuilder.innerClasses.put(innerClassEntry.name, innerClassEntry.outerName);
    }
    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if ((access & Opcodes.ACC_DEPRECATED) != 0) {
      access ^= Opcodes.ACC_DEPRECATED;
    }
    if (classInfoBuilder != null) {
      if (Conventions.isConstructor(name)) {
        classInfoBuilder.addConstructor(new MethodInfo(classInfoBuilder.name, access, access, name, desc, null, exceptions, typeRegistry, classInfoBuilder.classLoader));
      } else {
        classInfoBuilder.addMethod(new MethodInfo(classInfoBuilder.name, access, access, name, desc, null, exceptions, typeRegistry, classInfoBuilder.classLoader));
      }
    }
    if (name.equals("<clinit>")) {
      this.classInfoBuilder.hasStaticInitializer = true;
    }
    MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
    return methodVisitor;
  }

  public static ThreadLocal<Boolean> suppressFieldRecording = new ThreadLocal() {
    @Override
    protected final Object initialValue() {
      return false;
    }
  };

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if (classInfoBuilder != null) {
      if (!suppressFieldRecording.get()) {
        FieldInfo fieldInfo = new FieldInfo(access, access, name, desc, null, typeRegistry);
        classInfoBuilder.addField(fieldInfo);
      }
    }
    if (Modifier.isStatic(access) && value != null) {
      this.classInfoBuilder.hasStaticInitializer = true;
    }
    FieldVisitor fieldVisitor = super.visitField(access, name, desc, signature, value);
    return fieldVisitor;
  }

  public final ClassInfo createClassFacade() {
    return new ClassInfo(classInfoBuilder.build(), classInfoBuilder.build());
  }
}
