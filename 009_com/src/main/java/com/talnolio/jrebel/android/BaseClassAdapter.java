package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.talnolio.jrebel.android.runtime.runtime.accessor.AccessorInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * The common part of the instrumenting of a reloadable class: the accessor field that a reload sets, the selector
 * methods, and the method writer that puts in front of each method body a jump to the class's current version.
 * While no reload has set the accessor, the original body runs.
 */
public abstract class BaseClassAdapter extends ClassAdapter implements Opcodes, Constants {

  static final String ACCESSOR_DESC = Type.getDescriptor(AccessorInterface.class);
  static final String ACCESSOR_TYPE = Type.getInternalName(AccessorInterface.class);

  protected final RuntimeOptions context;
  protected final String className;
  protected final ClassContext classContext;
  protected final ClassMembers.MemberTable members;
  protected final State state;
  protected final MethodWriter methodWriter = new MethodWriter();
  /** The super class methods that the class may override later: a stub is added for each. */
  protected final List<MethodInfo> methods = new ArrayList<MethodInfo>();
  /** Private native methods, reached from the versioned class through a bridge. */
  protected final Set<MethodInfo> pendingMethods = new LinkedHashSet<MethodInfo>();
  protected final boolean generateExecutionId;
  protected final boolean skipRewrite;
  protected ClassDescriptor classDescriptor;

  protected BaseClassAdapter(ClassVisitor cv, ClassMembers.MemberTable members, RuntimeOptions context,
                             ClassContext classContext, String className, boolean generateExecutionId) {
    super(cv);
    this.members = members;
    this.context = context;
    this.classContext = classContext;
    this.className = className;
    this.generateExecutionId = generateExecutionId;
    this.skipRewrite = ClassNameMapper.isExcluded(className);
    this.state = createState();
  }

  protected abstract State createState();

  protected abstract void emitConstructorSelector();

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    if ((access & ACC_INTERFACE) == 0) {
      cv.visitField(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, ACCESSOR_FIELD_NAME, ACCESSOR_DESC, null, null).visitEnd();
      collectSuperMethods(superName);
    }
  }

  /** The overridable methods of the super types, as methods of this class. */
  private void collectSuperMethods(String superName) {
    ClassDescriptor superId;
    try {
      superId = superName == null ? null : classContext.classInfo.findClass(superName.replace('/', '.'));
    } catch (ClassNotFoundException e) {
      superId = null;
    }
    if (superId == null) {
      return;
    }
    Set<MethodInfo> inherited = MethodCollector.withoutFinal(MethodCollector.collectMethods(context.getConstructorLimit(), context,
        TypeHierarchy.getAllSupertypes(superId), className, MethodCollector.createIndex(context.getClassSource(), false)));
    for (MethodInfo m : inherited) {
      MethodInfo method = new MethodInfo(className, m.access, m.access, m.getName(), m.getDescriptor(), m.getExceptions(), context, true);
      if (!Conventions.isRebelMethod(m.getName()) && !methods.contains(method)) {
        methods.add(method);
      }
    }
  }

  /** The selector methods: the constructor selector, and the instance, package and static selectors that go to the accessor. */
  protected void generateSelectors() {
    if ((state.modifiers & ACC_INTERFACE) != 0) {
      return;
    }
    classDescriptor = classContext.loader.findClassId(className);
    if (classDescriptor != null && classContext.loader.getClassInfo(classDescriptor) != null) {
      emitConstructorSelector();
    }
    emitAccessorMethods();
    emitSelector(SELECTOR_METHOD_NAME, false);
    emitSelector(PACKAGE_SELECTOR_METHOD_NAME + NameUtil.packageSuffix(className), false);
    emitSelector(STATIC_SELECTOR_METHOD_NAME, true);
  }

  private void emitAccessorMethods() {
    MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, UPDATE_ACCESSOR_METHOD_NAME, "(" + ACCESSOR_DESC + ")V", null, null);
    mv.visitCode();
    mv.visitVarInsn(ALOAD, 0);
    mv.visitFieldInsn(PUTSTATIC, className, ACCESSOR_FIELD_NAME, ACCESSOR_DESC);
    mv.visitInsn(RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();

    mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, CHECK_RELOAD_METHOD_NAME, "()" + ACCESSOR_DESC, null, null);
    mv.visitCode();
    mv.visitFieldInsn(GETSTATIC, className, ACCESSOR_FIELD_NAME, ACCESSOR_DESC);
    mv.visitInsn(ARETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /** A selector of the proxy: hands the call to the accessor of the current version, or throws when none is set. */
  private void emitSelector(String name, boolean isStatic) {
    String desc = "(I[Ljava/lang/Object;)Ljava/lang/Object;";
    GeneratorAdapter mg = new GeneratorAdapter(cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC | (isStatic ? ACC_STATIC : 0), name, desc, null, null),
        ACC_PUBLIC | ACC_SYNTHETIC | (isStatic ? ACC_STATIC : 0), name, desc);
    mg.visitCode();
    Label none = new Label();
    mg.visitFieldInsn(GETSTATIC, className, ACCESSOR_FIELD_NAME, ACCESSOR_DESC);
    mg.visitJumpInsn(IFNULL, none);
    mg.visitFieldInsn(GETSTATIC, className, ACCESSOR_FIELD_NAME, ACCESSOR_DESC);
    // the package selector is a member of the class's own accessor interface
    String owner = name.startsWith(PACKAGE_SELECTOR_METHOD_NAME) ? Conventions.accessorInterfaceClassName(className) : ACCESSOR_TYPE;
    if (!owner.equals(ACCESSOR_TYPE)) {
      mg.checkCast(Type.getObjectType(owner));
    }
    mg.loadArg(0);
    if (isStatic) {
      mg.loadArg(1);
      mg.visitMethodInsn(INVOKEINTERFACE, ACCESSOR_TYPE, STATIC_SELECTOR_METHOD_NAME, STATIC_SELECTOR_METHOD_DESC, true);
    } else {
      mg.loadThis();
      mg.loadArg(1);
      mg.visitMethodInsn(INVOKEINTERFACE, owner, name, SELECTOR_METHOD_DESC, true);
    }
    mg.returnValue();
    mg.visitLabel(none);
    mg.visitFieldInsn(GETSTATIC, Type.getInternalName(RebelRuntime.class), "NO_SUCH_METHOD",
        Type.getDescriptor(com.talnolio.jrebel.android.runtime.instrument.exceptions.NoSuchManagedMethodException.class));
    mg.throwException();
    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /** Marks the start of generated code for the debugger's stepping (a line number of the step range). */
  protected void emitInterfaceSelectorCall(GeneratorAdapter mg, int line) {
    Label label = new Label();
    mg.visitLabel(label);
    mg.visitLineNumber(line, label);
  }

  /** The static initializer stays in the proxy: it runs once, when the class is first loaded. */
  protected MethodVisitor emitStaticInit(int access, String name, String desc, String signature, String[] exceptions) {
    return cv.visitMethod(access, name, desc, signature, exceptions);
  }

  /** Writes the methods of the proxy class. */
  protected final class MethodWriter {

    /** A constructor keeps its body: a changed constructor takes effect through the constructor selector. */
    MethodVisitor visitConstructor(int access, String name, String desc, String signature, String[] exceptions,
                                   ConstructorCacheEntry entry) {
      return cv.visitMethod(access, name, desc, signature, exceptions);
    }

    /** A method whose body first asks for the current version; an abstract one gets a body that only does that. */
    MethodVisitor visitMethod(final int access, final int newAccess, final String name, final String desc,
                              String signature, String[] exceptions, boolean isProxyClass) {
      final MethodVisitor mv = cv.visitMethod(newAccess, name, desc, signature, exceptions);
      if (skipRewrite || (state.modifiers & ACC_INTERFACE) != 0) {
        return mv;
      }
      if ((access & (ACC_ABSTRACT | ACC_NATIVE)) != 0) {
        GeneratorAdapter mg = new GeneratorAdapter(mv, newAccess, name, desc);
        mg.visitCode();
        emitRedirect(mg, (access & ACC_STATIC) != 0, name, desc);
        mg.throwException(Type.getType(AbstractMethodError.class), className + "." + name + desc);
        mg.visitMaxs(0, 0);
        mg.visitEnd();
        return null;
      }
      return new GeneratorAdapter(ASM5, mv, newAccess, name, desc) {
        @Override
        public void visitCode() {
          super.visitCode();
          emitRedirect(this, (access & ACC_STATIC) != 0, name, desc);
        }
      };
    }

    /** An override of a super class method: the current version's, else the super class's. */
    void addMethodStub(int access, String name, String desc) {
      GeneratorAdapter mg = new GeneratorAdapter(cv.visitMethod(access, name, desc, null, null), access, name, desc);
      mg.visitCode();
      Label redirect = mg.mark();
      emitRedirect(mg, false, name, desc);
      Label superCall = mg.mark();
      mg.loadThis();
      mg.loadArgs();
      mg.visitMethodInsn(INVOKESPECIAL, state.superName, name, desc, false);
      mg.returnValue();
      // a current version that does not override the method has no case for it in its selector (NO_SUCH_METHOD)
      mg.catchException(redirect, superCall, Type.getType(com.talnolio.jrebel.android.runtime.instrument.exceptions.NoSuchManagedMethodException.class));
      mg.pop();
      mg.goTo(superCall);
      mg.visitMaxs(0, 0);
      mg.visitEnd();
    }

    void addStaticBridge(String name, String desc) {
      addBridge(name, desc, desc, INVOKESTATIC);
    }

    void addInstanceBridge(String name, String desc) {
      addBridge(name, desc, "(L" + className + ";" + desc.substring(1), INVOKESPECIAL);
    }

    private void addBridge(String name, String desc, String bridgeDesc, int opcode) {
      String bridgeName = PRIVATE_NATIVE_ACCESS_METHOD_PREFIX + name;
      GeneratorAdapter mg = new GeneratorAdapter(cv.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, bridgeName, bridgeDesc, null, null),
          ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, bridgeName, bridgeDesc);
      mg.visitCode();
      mg.loadArgs();
      mg.visitMethodInsn(opcode, className, name, desc, false);
      mg.returnValue();
      mg.visitMaxs(0, 0);
      mg.visitEnd();
    }

    /** if (__JR_ACCESSOR__ != null) return the current version's result, through the accessor's selector. */
    private void emitRedirect(GeneratorAdapter mg, boolean isStatic, String name, String desc) {
      Label original = new Label();
      mg.visitFieldInsn(GETSTATIC, className, ACCESSOR_FIELD_NAME, ACCESSOR_DESC);
      mg.visitJumpInsn(IFNULL, original);
      mg.visitFieldInsn(GETSTATIC, className, ACCESSOR_FIELD_NAME, ACCESSOR_DESC);
      mg.push(context.selectorTable().indexOf(name, desc, context.ownerResolver()));
      if (isStatic) {
        mg.loadArgArray();
        mg.visitMethodInsn(INVOKEINTERFACE, ACCESSOR_TYPE, STATIC_SELECTOR_METHOD_NAME, STATIC_SELECTOR_METHOD_DESC, true);
      } else {
        mg.loadThis();
        mg.loadArgArray();
        mg.visitMethodInsn(INVOKEINTERFACE, ACCESSOR_TYPE, SELECTOR_METHOD_NAME, SELECTOR_METHOD_DESC, true);
      }
      if (Type.getReturnType(desc).getSort() == Type.VOID) {
        mg.pop();
      } else {
        mg.unbox(Type.getReturnType(desc));
      }
      mg.returnValue();
      mg.visitLabel(original);
    }
  }

  /** The instrumented class as it is written: its header and the members it gets (in the adapter's member table). */
  protected abstract class State {
    public int version;
    public int modifiers;
    public String name;
    public String superName;
    public String[] interfaces;
    private final ClassInfoData.MemberTable table = members;

    public void addMethod(MethodInfo method) {
      table.addMethod(method);
    }

    public void addConstructor(MethodInfo constructor) {
      table.addConstructor(constructor);
    }

    public void addField(FieldInfo field) {
      table.addField(field);
    }

    public ClassInfoData getInfo() {
      table.version = version;
      table.access = modifiers;
      table.name = name;
      table.superName = superName;
      table.interfaces = interfaces;
      return table.build();
    }
  }

  protected class DefaultState extends State {
  }
}
