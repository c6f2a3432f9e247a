/*
 * Records the structure of a class into a MemberTable while forwarding every visit event to the
 * next ClassVisitor: header data, inner-class links, methods and constructors, fields, and
 * runtime-visible annotations. Method and field visitors are wrapped so that their annotations are
 * stored under the index the member received when it was added. visit must come first, since later
 * callbacks read the recorded class name. createClassFacade turns the table into a ClassInfo, so
 * it reflects only the events seen before it is called. The one change made to forwarded events is
 * that methods lose the ACC_DEPRECATED flag.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.AnnotationVisitor;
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
    // Compares the raw version number against Java 7's, and logs the message at debug level only
    // when warnOnNewClassVersion is false.
    if (!warnOnNewClassVersion && version > V1_7) {
      logger.debug("The class file magic number for {} is higher than for JDK 7 class.", name);
    }
    classInfoBuilder.version = version;
    // An access value already present in the table is kept; the class-file flags are used only
    // while it is still zero.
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
    // Skips the InnerClasses entry that describes this class itself, so only other classes are
    // mapped from their name to their outer name.
    if (!classInfoBuilder.name.equals(name)) {
      InnerClassEntry innerClassEntry = new InnerClassEntry(name, outerName, access);
      classInfoBuilder.innerClasses.put(innerClassEntry.name, innerClassEntry.outerName);
    }
    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The XOR runs only when the bit is set, so it clears the flag both in the recorded MethodInfo
    // and in the access passed downstream.
    if ((access & Opcodes.ACC_DEPRECATED) != 0) {
      access ^= Opcodes.ACC_DEPRECATED;
    }
    MethodInfo method = null;
    if (classInfoBuilder != null) {
      method = new MethodInfo(classInfoBuilder.name, access, access, name, desc, null, exceptions, typeRegistry, classInfoBuilder.classLoader);
      if (Conventions.isConstructor(name)) {
        classInfoBuilder.addConstructor(method);
      } else {
        classInfoBuilder.addMethod(method);
      }
    }
    // hasStaticInitializer is also set in visitField, for a static field that has a constant
    // value.
    if (name.equals("<clinit>")) {
      this.classInfoBuilder.hasStaticInitializer = true;
    }
    MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
    // Annotations are collected only when a MethodInfo was recorded, and its index becomes the
    // key.
    return method == null ? methodVisitor : new MethodAnnotationCollector(methodVisitor, method.index);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    AnnotationVisitor av = super.visitAnnotation(desc, visible);
    // Invisible annotations are forwarded without being recorded, and so is every annotation when
    // there is no table.
    if (classInfoBuilder == null || !visible) {
      return av;
    }
    AnnotationInfo info = AnnotationInfo.newInfo(desc);
    classInfoBuilder.annotations.add(info);
    return new AnnotationValueVisitor(api, av, info);
  }

  /** Records the runtime annotations of a method, its parameters' and its default value, by the method's index. */
  private final class MethodAnnotationCollector extends MethodVisitor {
    /**
     * Index of the MethodInfo this visitor belongs to; every annotation map below is keyed by it.
     */
    private final int index;

    MethodAnnotationCollector(MethodVisitor mv, int index) {
      super(Opcodes.ASM5, mv);
      this.index = index;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
      AnnotationVisitor av = super.visitAnnotation(desc, visible);
      if (!visible) {
        return av;
      }
      AnnotationInfo info = AnnotationInfo.newInfo(desc);
      classInfoBuilder.methodAnnotations.put(index, info);
      return new AnnotationValueVisitor(api, av, info);
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
      AnnotationVisitor av = super.visitParameterAnnotation(parameter, desc, visible);
      if (!visible) {
        return av;
      }
      AnnotationInfo info = AnnotationInfo.newInfo(desc);
      // A list is created on first use for each pair of method index and parameter number, so
      // several annotations on one parameter share one list.
      List<AnnotationInfo> infos = classInfoBuilder.parameterAnnotations.get(index, parameter);
      if (infos == null) {
        infos = new ArrayList<AnnotationInfo>();
        classInfoBuilder.parameterAnnotations.put(index, parameter, infos);
      }
      infos.add(info);
      return new AnnotationValueVisitor(api, av, info);
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
      // A default value has no annotation type, so its holder gets a null descriptor. It is
      // recorded without any visibility check.
      AnnotationInfo holder = AnnotationInfo.newInfo(null);
      classInfoBuilder.annotationDefaults.put(index, holder);
      return new AnnotationValueVisitor(api, super.visitAnnotationDefault(), holder);
    }
  }

  /**
   * A per-thread switch that is false by default. While it is true, fields are still forwarded but
   * are neither recorded nor given an annotation collector.
   */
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
    // A static field with a constant value counts as static initialisation, just as a <clinit>
    // method does.
    if (Modifier.isStatic(access) && value != null) {
      this.classInfoBuilder.hasStaticInitializer = true;
    }
    FieldVisitor fieldVisitor = super.visitField(access, name, desc, signature, value);
    if (classInfoBuilder == null || suppressFieldRecording.get()) {
      return fieldVisitor;
    }
    // Taken as the position of the field just added at the end of the list: for the third recorded
    // field the size is 3, so the index is 2. This relies on addField having run above with the
    // same flag value.
    final int index = classInfoBuilder.fields.size() - 1;
    return new FieldVisitor(Opcodes.ASM5, fieldVisitor) {
      @Override
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        AnnotationVisitor av = super.visitAnnotation(desc, visible);
        if (!visible) {
          return av;
        }
        AnnotationInfo info = AnnotationInfo.newInfo(desc);
        classInfoBuilder.fieldAnnotations.put(index, info);
        return new AnnotationValueVisitor(api, av, info);
      }
    };
  }

  public final ClassInfo createClassFacade() {
    // Calls build twice and passes one result as each argument of ClassInfo.
    return new ClassInfo(classInfoBuilder.build(), classInfoBuilder.build());
  }
}
