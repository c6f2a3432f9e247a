package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.instrument.exceptions.NoSuchManagedMethodException;
import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.zt.jrebel.android.service.transform.app.klass.IncompatibleClassChangeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Writes a changed version of a reloadable class as its versioned class ("$$M$n"): each method becomes a static
 * method (an instance method takes the instance first, a static one gets the "__RS__" suffix), the static
 * initializer becomes __rebel_clinit, and the selectors that the accessor calls dispatch to them by selector index.
 * Fields and constructors stay with the class as first loaded. The class record gets the new version, as its
 * ClassInfoCollector reads it (with its annotations).
 */
public class ReloadClassAdapter2 extends ClassAdapter implements Opcodes, Constants {

  private static final String NO_SUCH_METHOD_DESC = Type.getDescriptor(NoSuchManagedMethodException.class);

  private final RuntimeOptions context;
  private final ClassContext classContext;
  private final ClassInfo classInfo;
  private final List<MethodInfo> written = new ArrayList<MethodInfo>();
  private final ClassInfoData.MemberTable table = new ClassInfoData.MemberTable();
  private final ClassInfoCollector recorder;
  private final ClassInfoData declared;
  private String originalName;
  private String versionedName;

  public ReloadClassAdapter2(ClassVisitor cv, RuntimeOptions context, String className, ClassContext classContext, ClassInfo classInfo, ClassReader newVersion) {
    super(cv);
    this.context = context;
    this.classContext = classContext;
    this.classInfo = classInfo;
    this.originalName = className;
    this.recorder = new ClassInfoCollector(table, null, context, true);
    // the methods the new version declares, known before the first body that may call one declared after it
    ClassInfoData.MemberTable members = new ClassInfoData.MemberTable();
    newVersion.accept(ClassTransformer.createRemappingVisitor(new ClassInfoCollector(members, null, context, true), context), ClassReader.SKIP_CODE);
    this.declared = members.build();
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // the class as first loaded keeps its superclass and interfaces: a change of them needs the app restarted
    if (!Objects.equals(superName, classInfo.loadedInfo.superName)
        || !new HashSet<>(Arrays.asList(interfaces)).equals(new HashSet<>(Arrays.asList(classInfo.loadedInfo.interfaces)))) {
      throw new IncompatibleClassChangeException(name);
    }
    classInfo.incrementVersion();
    originalName = classInfo.loadedInfo.internalName;
    versionedName = classInfo.getVersionedName();
    recorder.visit(version, access, name, signature, superName, interfaces);
    super.visit(version, ACC_PUBLIC | ACC_SUPER | ACC_SYNTHETIC, versionedName, null, "java/lang/Object", null);
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    recorder.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return recorder.visitAnnotation(desc, visible);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    return recorder.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    final MethodVisitor annotations = recorder.visitMethod(access, name, desc, signature, exceptions);
    MethodInfo method = new MethodInfo(originalName, access, access, name, desc, exceptions, context, true);
    if (name.equals(CONSTRUCTOR_NAME) || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0) {
      return annotations;
    }
    String newName;
    String newDesc = desc;
    if (name.equals(STATIC_INITIALIZER_NAME)) {
      newName = CLASS_REINIT_METHOD_NAME;
    } else if ((access & ACC_STATIC) != 0) {
      newName = Conventions.staticMethodName(name);
    } else {
      newName = name;
      newDesc = instanceDesc(desc);
    }
    written.add(method);
    int newAccess = ACC_PUBLIC | ACC_STATIC | (access & (ACC_SYNTHETIC | ACC_VARARGS | ACC_STRICT));
    MethodVisitor mv = super.visitMethod(newAccess, newName, newDesc, signature, exceptions);
    if (mv == null) {
      return null;
    }
    // the code goes to the versioned method, the annotations to the class record
    return new OwnCallRewriter(new InvocationRewriter(mv, context, originalName, classInfo, classContext, access, name, desc, signature)) {
      @Override
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return annotations.visitAnnotation(desc, visible);
      }

      @Override
      public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
        return annotations.visitParameterAnnotation(parameter, desc, visible);
      }

      @Override
      public AnnotationVisitor visitAnnotationDefault() {
        return annotations.visitAnnotationDefault();
      }
    };
  }

  private String instanceDesc(String desc) {
    return "(L" + originalName + ";" + desc.substring(1);
  }

  /**
   * Calls of the methods this version adds go to its copies: it declares them and the class as loaded has no such
   * method. The other calls (of inherited methods too) and field accesses are InvocationRewriter's.
   */
  private class OwnCallRewriter extends MethodAdapter {
    OwnCallRewriter(MethodVisitor mv) {
      super(mv);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      if (owner.equals(originalName) && !name.equals(CONSTRUCTOR_NAME) && classInfo.loadedInfo.findMethod(name, desc) == null
          && declared.findMethod(name, desc) != null) {
        if (opcode == INVOKESTATIC) {
          super.visitMethodInsn(INVOKESTATIC, versionedName, Conventions.staticMethodName(name), desc, false);
          return;
        }
        if (opcode == INVOKEVIRTUAL || opcode == INVOKESPECIAL) {
          super.visitMethodInsn(INVOKESTATIC, versionedName, name, instanceDesc(desc), false);
          return;
        }
      }
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
  }

  @Override
  public void visitEnd() {
    emitSelector(SELECTOR_METHOD_NAME, false);
    emitSelector(PACKAGE_SELECTOR_METHOD_NAME + NameUtil.packageSuffix(originalName), false);
    emitSelector(STATIC_SELECTOR_METHOD_NAME, true);

    GeneratorAdapter mg = new GeneratorAdapter(cv.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, IS_DEFAULT_OVERRIDE_METHOD_NAME, "(I)Z", null, null),
        ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, IS_DEFAULT_OVERRIDE_METHOD_NAME, "(I)Z");
    mg.visitCode();
    mg.push(false);
    mg.returnValue();
    mg.endMethod();
    super.visitEnd();

    classInfo.update(table.build());
  }

  /** switch (selector) { case n: return box(method_n(args)); } default: throw NO_SUCH_METHOD */
  private void emitSelector(String name, boolean isStatic) {
    String desc = isStatic ? STATIC_SELECTOR_METHOD_DESC : SELECTOR_METHOD_DESC;
    GeneratorAdapter mg = new GeneratorAdapter(cv.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, name, desc, null, null),
        ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, name, desc);
    mg.visitCode();
    List<MethodInfo> cases = new ArrayList<MethodInfo>();
    for (MethodInfo m : written) {
      if (((m.access & ACC_STATIC) != 0) == isStatic && !m.getName().equals(STATIC_INITIALIZER_NAME)) {
        cases.add(m);
      }
    }
    int[] keys = new int[cases.size()];
    Label[] labels = new Label[cases.size()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = context.selectorTable().indexOf(cases.get(i).getName(), cases.get(i).getDescriptor(), context.ownerResolver());
      labels[i] = new Label();
    }
    sort(keys, labels, cases);
    Label none = new Label();
    mg.loadArg(0);
    mg.visitLookupSwitchInsn(none, keys, labels);
    for (int i = 0; i < keys.length; i++) {
      MethodInfo m = cases.get(i);
      mg.visitLabel(labels[i]);
      if (!isStatic) {
        mg.loadArg(1);
        mg.checkCast(Type.getObjectType(originalName));
      }
      mg.loadArg(isStatic ? 1 : 2);
      Type[] args = Type.getArgumentTypes(m.getDescriptor());
      for (int j = 0; j < args.length; j++) {
        // each argument goes under the array, which stays on top for the next
        mg.dup();
        mg.push(j);
        mg.arrayLoad(Type.getType(Object.class));
        mg.unbox(args[j]);
        if (args[j].getSize() == 1) {
          mg.swap();
        } else {
          mg.dup2X1();
          mg.pop2();
        }
      }
      mg.pop();
      if (isStatic) {
        mg.visitMethodInsn(INVOKESTATIC, versionedName, Conventions.staticMethodName(m.getName()), m.getDescriptor(), false);
      } else {
        mg.visitMethodInsn(INVOKESTATIC, versionedName, m.getName(), instanceDesc(m.getDescriptor()), false);
      }
      Type returnType = Type.getReturnType(m.getDescriptor());
      if (returnType.getSort() == Type.VOID) {
        mg.visitInsn(ACONST_NULL);
      } else {
        mg.box(returnType);
      }
      mg.returnValue();
    }
    mg.visitLabel(none);
    mg.visitFieldInsn(GETSTATIC, Type.getInternalName(RebelRuntime.class), "NO_SUCH_METHOD", NO_SUCH_METHOD_DESC);
    mg.throwException();
    mg.endMethod();
  }

  /** A lookupswitch takes its keys in ascending order. */
  private static void sort(int[] keys, Label[] labels, List<MethodInfo> cases) {
    for (int i = 1; i < keys.length; i++) {
      for (int j = i; j > 0 && keys[j - 1] > keys[j]; j--) {
        int key = keys[j];
        keys[j] = keys[j - 1];
        keys[j - 1] = key;
        Label label = labels[j];
        labels[j] = labels[j - 1];
        labels[j - 1] = label;
        cases.add(j - 1, cases.remove(j));
      }
    }
  }
}
