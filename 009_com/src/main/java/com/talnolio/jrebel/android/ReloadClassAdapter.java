/*
 * Rewrites a class for reloading. It widens class, method and field access, records every visited
 * member in the per-class state, and sends constructors and ordinary methods through the method
 * writer. At the end it adds an enum copy method, stubs for methods that were not visited and
 * bridges for private native methods, then registers the collected info. visit must run first
 * because it fills state.modifiers, which visitMethod, visitField and visitEnd all test.
 * emitConstructorSelector builds a synthetic constructor that switches on a placeholder's cache
 * index to one real constructor and then runs the body through ConstructorHelper.
 */
package com.talnolio.jrebel.android;

import static org.objectweb.asm.Opcodes.*;

import com.talnolio.jrebel.android.runtime.constructors.ConstructorHelper;
import com.talnolio.jrebel.android.runtime.instrument.exceptions.NoSuchManagedMethodException;
import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.JRConPlaceHolder;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.talnolio.jrebel.android.runtime.reload.runtime.config.RebelAgentConfiguration;
import com.talnolio.jrebel.android.runtime.runtime.accessor.AccessorInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.slf4j.LoggerFactory;

public class ReloadClassAdapter extends BaseClassAdapter {
    static {
        LoggerFactory.getLogger(ReloadClassAdapter.class);
    }

    private final ClassContext registry;

    /**
     * This field holds the superMemberTable argument, not the fresh table given to the base class.
     * visit writes the original class flags into it, visitEnd reads them and registers its info.
     */
    private final ClassMembers.MemberTable memberTable;

    public ReloadClassAdapter(ClassVisitor cv,
                              RuntimeOptions context,
                              String className,
                              ClassContext registry,
                              ClassMembers.MemberTable superMemberTable,
                              boolean generateExecutionId) {
        // The base class gets a new MemberTable built from the context, while the caller's
        // superMemberTable goes into this class's own field.
        this(cv, context, className, registry, superMemberTable, new ClassMembers.MemberTable(context, true), generateExecutionId);
    }

    private ReloadClassAdapter(ClassVisitor cv,
                               RuntimeOptions context,
                               String className,
                               ClassContext registry,
                               ClassMembers.MemberTable superMemberTable,
                               ClassMembers.MemberTable memberTable,
                               boolean generateExecutionId) {
        super(cv, memberTable, context, registry, className, generateExecutionId);
        this.registry = registry;
        this.memberTable = superMemberTable;
    }

    @Override
    protected final State createState() {
        return new DefaultState();
    }

    @SuppressWarnings("AssignmentToMethodParameter")
    @Override
    public void visit(final int version,
                      final int access,
                      final String name,
                      final String signature,
                      final String superName,
                      final String[] interfaces) {
        // The unwidened flags are saved so that visitEnd can still tell whether the original class
        // was abstract.
        memberTable.modifiers = access;
        int newAccess = access;
        // When modifier changes are allowed, the class becomes public and non-final. It also
        // becomes non-abstract unless it is an interface, because the JVM requires interfaces to
        // keep ACC_ABSTRACT.
        if (RebelAgentConfiguration.classModiferChangeAllowed()) {
            newAccess = BytecodeHelper.toPublicAccess(access);
            if((newAccess & Opcodes.ACC_INTERFACE) == 0) {
                newAccess = BytecodeHelper.clearAbstract(newAccess);
            }
            newAccess = BytecodeHelper.clearFinal(newAccess);
        }
        state.version = version;
        // state keeps the widened flags, so later ACC_ENUM and ACC_INTERFACE tests see the
        // rewritten class.
        state.modifiers = newAccess;
        state.name = name;
        state.superName = superName;
        // The interfaces array is cloned, so later changes to the caller's array do not alter the
        // recorded state.
        state.interfaces = interfaces.clone();

        super.visit(version, newAccess, name, signature, superName, interfaces);
    }

    @Override
    public void visitEnd() {
        generateSelectors();

        // copy enum
        if ((state.modifiers & ACC_ENUM) != 0) {
            // Enum classes get a private static synthetic method whose body just returns its first
            // argument. It is recorded in state and written straight to the next visitor.
            String methodName = "__jr_copy_enum_filed__";
            String desc = Conventions.enumFieldCopyMethodDesc(className);
            MethodInfo method = new MethodInfo(className, ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC,
                    ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, methodName, desc
                    , null, context, true);
            state.addMethod(method);

            GeneratorAdapter mg = new GeneratorAdapter(method.access,
                    new Method(method.getName(), method.getDescriptor()),
                    null, // signature
                    null, // exceptions
                    cv);
            mg.visitCode();
            mg.loadArg(0);
            mg.returnValue();
            mg.visitMaxs(0, 0);
            mg.visitEnd();
        }

        // Non-interface classes that are being rewritten get a stub for each method still in
        // methods. visitMethod removes the methods it handles (abstract interface, native and
        // matched ordinary ones), so only entries it did not remove are stubbed here.
        if ((state.modifiers & ACC_INTERFACE) == 0 && !skipRewrite) {
            for (MethodInfo m : methods) {
                // Synthetic methods are skipped unless both the original class and the method are
                // abstract; a synthetic abstract method in an abstract class still gets a stub.
                if (m.synthetic && // synthetic
                        !((memberTable.modifiers & ACC_ABSTRACT) != 0 && (m.access & ACC_ABSTRACT) != 0)) { // unless abstract in an abstract class
                    continue;
                }
                int access = m.access;
                String name = m.getName();
                String descriptor = m.getDescriptor();
                int newAccess = BytecodeHelper.adjustAccessFlags(access, true);
                MethodInfo method = new MethodInfo(className, access, newAccess, name, descriptor, context, true);
                // Each stub is marked generated and added to state, so the registered info
                // includes it.
                method.generated = true;
                state.addMethod(method);

                methodWriter.addMethodStub(newAccess, name, descriptor);
            }
        }

        // visitMethod queues private native methods here; each one gets a static or instance
        // bridge according to its ACC_STATIC flag.
        for (MethodInfo method : pendingMethods) {
            if ((method.access & ACC_STATIC) != 0) {
                methodWriter.addStaticBridge(method.getName(), method.getDescriptor());
            } else {
                methodWriter.addInstanceBridge(method.getName(), method.getDescriptor());
            }
        }

        super.visitEnd();
        // Registration happens only after the base class has finished the class, and it pairs this
        // class's state info with the member table's info.
        registry.register(state.getInfo(), memberTable.getInfo());
    }

    @Override
    public MethodVisitor visitMethod(int access,
                                     final String name,
                                     final String descriptor,
                                     final String signature,
                                     final String[] exceptions) {

        // If the member table already has a method with this name and descriptor, that instance
        // replaces the new one, so the later remove and contains calls on methods find it.
        MethodInfo method = new MethodInfo(className, access, access, name, descriptor, exceptions, context, true);
        if (memberTable.get(name, descriptor) != null) {
            method = memberTable.get(name, descriptor);
        }
        // Abstract interface methods and native methods are passed through unchanged. They are
        // taken out of methods so visitEnd does not stub them.
        if ((state.modifiers & ACC_INTERFACE) != 0 && (access & ACC_ABSTRACT) != 0) {
            // delegate abstract interface methods
            methods.remove(method);
            state.addMethod(method);
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }

        // delegate native methods
        if ((access & ACC_NATIVE) != 0) {
            methods.remove(method);
            state.addMethod(method);
            // Private native methods are also queued so that visitEnd emits a bridge for them.
            if ((access & ACC_PRIVATE) != 0) {
                pendingMethods.add(method);
            }
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }

        // constructor
        if (name.equals("<init>")) {
            // access0 keeps the declared constructor flags; the state entry and the cache entry
            // record them next to the public access.
            int access0 = access;
            access = BytecodeHelper.toPublicAccess(access); // constructors must always be public

            MethodInfo constructor = new MethodInfo(className, access0, access, name, descriptor, exceptions, context, true);
            state.addConstructor(constructor);
            String conDesc = descriptor;
            ConstructorCacheEntry ce = new ConstructorCacheEntry(conDesc, className, true, -1, access0);
            // Each constructor is appended to the context's constructor cache, and its position
            // there is the index the selector and ConstructorProxyAdapter use.
            context.getConstructorCache().add(ce);
            // When rewriting is on, the method writer takes over the constructor together with its
            // cache entry. Otherwise the constructor is written with public access and its body
            // unchanged.
            if (!skipRewrite) {
                return methodWriter.visitConstructor(access, name, descriptor, signature, exceptions, ce);
            }

            // delegate constructor
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }

        // Static initializers go to emitStaticInit instead of the method writer.
        if (name.equals("<clinit>")) {
            return emitStaticInit(access, name, descriptor, signature, exceptions);
        }

        // normal
        boolean isFromDiffSnapshot = methods.contains(method);
        if (isFromDiffSnapshot) {
            MethodInfo methodInMemberTable = null;
            for (MethodInfo m : methods) {
                if (m.equals(method)) {
                    methodInMemberTable = m;
                    break;
                }
            }
            if (methodInMemberTable != null) {
                // The matched entry is removed so that visitEnd does not also stub it.
                methods.remove(method);
                // a known method only counts when it is not abstract
                isFromDiffSnapshot = (methodInMemberTable.newAccess & ACC_ABSTRACT) == 0;
            }
        }
        int newAccess = access;
        // When stripSynchronized is set, ACC_SYNCHRONIZED is added only to the access recorded in
        // state; the writer still receives the original access.
        if (ConstantVisitor.stripSynchronized.get()) {
            newAccess |= ACC_SYNCHRONIZED;
        }
        boolean isProxyClass = isFromDiffSnapshot;

        // Visited methods are adjusted with false, while the stubs in visitEnd use true.
        int adjustedAccess = BytecodeHelper.adjustAccessFlags(access, false);

        MethodInfo generatedMethod =
                new MethodInfo(className, newAccess, adjustedAccess, name, descriptor, exceptions, context, true);
        state.addMethod(generatedMethod);
        // The diff-snapshot result is passed on as the writer's isProxyClass flag.
        return methodWriter.visitMethod(access, adjustedAccess, name, descriptor, signature, exceptions, isProxyClass);
    }

    @Override
    public FieldVisitor visitField(final int access,
                                   final String name,
                                   final String descriptor,
                                   final String signature,
                                   final Object value) {
        // Every field is made public. Outside interfaces it also loses final, except
        // serialVersionUID, which must stay static final for serialization to use it. Interface
        // fields keep final, as the JVM requires.
        int newAccess = BytecodeHelper.toPublicAccess(access);
        boolean isInterface = (state.modifiers & ACC_INTERFACE) != 0;
        if (!isInterface && !name.equals("serialVersionUID")) {
            newAccess = BytecodeHelper.clearFinal(newAccess);
        }
        // State records both the original and the widened field access.
        state.addField(new FieldInfo(access, newAccess, name, descriptor, context));
        return super.visitField(newAccess, name, descriptor, signature, value);
    }

    @Override
    protected final void emitConstructorSelector() {
        // No selector is emitted when rewriting is skipped, which matches visitMethod leaving
        // constructors untouched in that case.
        if (skipRewrite) {
            return;
        }
        String name = "<init>";
        String desc = CONSTRUCTOR_SELECTOR_METHOD_DESC;
        Label end = new Label();
        // Argument 0 of the selector is the Object array handed to ConstructorHelper, and argument
        // 1 is the JRConPlaceHolder whose index picks the branch.
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, name, desc, null, null);
        GeneratorAdapter mg =
                new GeneratorAdapter(mv, ACC_PUBLIC | ACC_SYNTHETIC, name, desc);
        mg.visitCode();
        emitInterfaceSelectorCall(mg, 65533);

        // check
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, "__jr_check__",
                "()" + Type.getDescriptor(AccessorInterface.class), false /* isInterface */);
        // Only the __jr_check__ call itself matters at this point; its accessor result is not
        // used.
        mv.visitInsn(Opcodes.POP); // discard the accessor

        // Constructors come from two sources: the loaded class info, trimmed by
        // filterConstructors, and those recorded in state during this visit. collectConstructors
        // maps both to cache entries, listing each entry once.
        ClassInfo info = classDescriptor.loader.getClassInfo(classDescriptor);
        Collection<MethodInfo> methods = filterConstructors(info.loadedInfo.getConstructors());
        final String NO_SUCH_METHOD_EX_TYPE_DESC = Type.getDescriptor(NoSuchManagedMethodException.class);
        final String ERR_TYPE = Type.getInternalName(RebelRuntime.class);
        Collection<MethodInfo> methods1 = state.getInfo().getConstructors();
        List<ConstructorCacheEntry> entryList = new ArrayList<>();
        collectConstructors(entryList, methods);
        collectConstructors(entryList, methods1);
        // Sorting by cache index makes the branches follow cache order.
        Collections.sort(entryList, new ConstructorIndexComparator(context)); // sort by constructor cache index
        // NEW_SUPER | NEW_THIS | con_X...
        int basicEntryNo = classDescriptor.mutable ? 2 : 1;
        // Mutable classes reserve two leading keys, NEW_SUPER and NEW_THIS, while others reserve
        // only NEW_THIS. For example, a mutable class with 3 collected constructors gets 5 keys
        // and 5 labels.
        int[] trueIndexes = new int[entryList.size() + basicEntryNo];
        Label[] labels = new Label[entryList.size() + basicEntryNo];
        Label defualtLabel;
        defualtLabel = new Label();
        if (classDescriptor.mutable) {
            trueIndexes[0] = ConstructorHelper.NEW_SUPER_CONSTRUCTOR_INDEX;
            labels[0] = new Label();
            trueIndexes[1] = ConstructorHelper.NEW_THIS_CONSTRUCTOR_INDEX;
            labels[1] = new Label();
        } else {
            trueIndexes[0] = ConstructorHelper.NEW_THIS_CONSTRUCTOR_INDEX;
            labels[0] = new Label();
        }

        // Each remaining key is an entry's cache index, so key i belongs to entryList element i -
        // basicEntryNo.
        for (int i = basicEntryNo; i < labels.length; i++) {
            trueIndexes[i] = context.getConstructorCache().indexOf(entryList.get(i - basicEntryNo));
            labels[i] = new Label();
        }

        // The switch value is the placeholder's index passed through ConstructorHelper's
        // super-or-this mapping. A value that matches no key reaches the default label, which
        // throws.
        mg.loadArg(1);
        mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(JRConPlaceHolder.class), "getIndex", "()I", false);
        mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ConstructorHelper.class),
                ConstructorHelper.GET_SUPER_OR_THIS_INDEX_METHOD_NAME, "(I)I", false);
        mv.visitLookupSwitchInsn(defualtLabel, trueIndexes, labels);
        // NEW_SUPER
        if (classDescriptor.mutable) {
            // For a mutable class, NEW_SUPER is labels[0] and calls the loaded class's selector.
            // NEW_THIS is then labels[1], or labels[0] for immutable classes, and calls this
            // class's selector.
            emitConstructorCall(mg, labels[basicEntryNo - 2], info.loadedInfo.name, name, desc, end);
        }
        // NEW_THIS
        emitConstructorCall(mg, labels[basicEntryNo - 1], className, name, desc, end);
        // Rest of constructors
        for (int i = basicEntryNo; i < labels.length; i++) {
            ConstructorCacheEntry ce = entryList.get(i - basicEntryNo);
            mv.visitLabel(labels[i]);
            mv.visitLineNumber(65531, labels[i]);

            // An entry whose proxy class differs from this class is treated as a superclass
            // constructor and invoked on the loaded class's name.
            boolean superConstructor = !className.equals(ce.getProxyClassName());
            Type[] argTypes = Type.getArgumentTypes(ce.getConDesc());
            mg.loadThis();
            // Each argument j is fetched from the argument array by getArgs, using the class name,
            // accessor, placeholder index and j. It is then unboxed if its descriptor is a single
            // character (a primitive such as I) or cast otherwise.
            for (int j = 0; j < argTypes.length; j++) {
                mv.visitLdcInsn(className);
                mv.visitFieldInsn(Opcodes.GETSTATIC, className, "__JR_ACCESSOR__",
                        Type.getDescriptor(AccessorInterface.class));
                mg.loadArg(1);
                mv
                        .visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(JRConPlaceHolder.class), "getIndex",
                                "()I", false);
                mg.push(j);
                mg.loadArg(0);
                mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ConstructorHelper.class),
                        ConstructorHelper.GET_ARGS_METHOD_NAME, ConstructorHelper.GET_ARGS_METHOD_DESC, false);
                Type t = argTypes[j];
                if (t.getDescriptor().length() == 1) {
                    BytecodeHelper.emitUnboxOrCast(mg, t);
                } else {
                    mg.checkCast(t);
                }
            }
            String owner = ce.getProxyClassName();
            if (superConstructor) {
                owner = info.loadedInfo.name;
            }
            mv.visitMethodInsn(INVOKESPECIAL, owner, "<init>", ce.getConDesc(), false);
            // without arguments, pass this and discard the result
            if (argTypes.length == 0) {
                // This getArgs call runs only after the real constructor returns, so the this it
                // receives is already initialized, as the verifier requires. It uses the second
                // descriptor, which takes this after the array.
                mv.visitLdcInsn(className);
                mv.visitFieldInsn(Opcodes.GETSTATIC, className, "__JR_ACCESSOR__",
                        Type.getDescriptor(AccessorInterface.class));
                mg.loadArg(1);
                mv
                        .visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(JRConPlaceHolder.class), "getIndex",
                                "()I", false);
                mg.push(0);
                mg.loadArg(0);
                mg.loadThis();
                mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ConstructorHelper.class),
                        ConstructorHelper.GET_ARGS_METHOD_NAME, ConstructorHelper.GET_ARGS_METHOD_DESC2, false);
                mg.pop();
            }
            Label bodyCallEnd = new Label();
            mv.visitLabel(bodyCallEnd);
            mv.visitLineNumber(65533, bodyCallEnd);
            // Every branch jumps to end, so all successful paths share one body call.
            mv.visitJumpInsn(Opcodes.GOTO, end);
        }
        mv.visitLabel(defualtLabel);
        mv.visitLineNumber(65533, defualtLabel);
        // Any index without a branch throws the exception held in RebelRuntime's static
        // NO_SUCH_METHOD field.
        mv.visitFieldInsn(Opcodes.GETSTATIC, ERR_TYPE, "NO_SUCH_METHOD", NO_SUCH_METHOD_EX_TYPE_DESC);
        mv.visitInsn(Opcodes.ATHROW);
        // End reflection calls

        mv.visitLabel(end);
        // After a constructor branch, invokeBody receives this, the class name, the accessor, the
        // placeholder index and the argument array, and then the selector returns.
        mg.loadThis();
        mv.visitLdcInsn(className);
        mv.visitFieldInsn(Opcodes.GETSTATIC, className, "__JR_ACCESSOR__",
                Type.getDescriptor(AccessorInterface.class));
        mg.loadArg(1);
        mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(JRConPlaceHolder.class), "getIndex", "()I", false);
        mg.loadArg(0);
        mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ConstructorHelper.class), "invokeBody",
                "(Ljava/lang/Object;Ljava/lang/String;" + Type.getDescriptor(AccessorInterface.class) +
                        "I[Ljava/lang/Object;)V",
                false);
        mg.returnValue();
        // endMethod closes the method with zero sizes, so the class writer must compute the stack
        // and locals.
        mg.endMethod();

    }

    /** Emits a branch that builds the arguments, invokes the given constructor and jumps to <code>end</code>. */
    private void emitConstructorCall(GeneratorAdapter mg, Label label, String constructorClassName, String name, String desc, Label end) {
        mg.visitLabel(label);
        mg.visitLineNumber(65531, label);

        // The stack is this, then the Object array returned by constructArgs, then a new
        // placeholder holding getTrueIndex of the current index. Together these match the selector
        // descriptor of the target class.
        mg.loadThis();
        mg.push(className);
        mg.visitFieldInsn(GETSTATIC, className, "__JR_ACCESSOR__",
                Type.getDescriptor(AccessorInterface.class));
        mg.loadArg(1);
        mg.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(JRConPlaceHolder.class), "getIndex", "()I", false);
        mg.loadArg(0);
        mg.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ConstructorHelper.class),
                "constructArgs",
                "(Ljava/lang/String;" + Type.getDescriptor(AccessorInterface.class) +
                        "I[Ljava/lang/Object;)[Ljava/lang/Object;",
                false);
        mg.newInstance(Type.getType(JRConPlaceHolder.class));
        mg.dup();
        mg.loadArg(1);
        mg.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(JRConPlaceHolder.class), "getIndex", "()I", false);
        mg.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ConstructorHelper.class),
                "getTrueIndex", "(I)I", false);
        mg.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(JRConPlaceHolder.class), "<init>", "(I)V", false);
        // The call targets that class's own selector constructor, not a constructor with the
        // original argument list.
        mg.visitMethodInsn(INVOKESPECIAL, constructorClassName, name, desc, false);

        Label bodyCallEnd = new Label();
        mg.visitLabel(bodyCallEnd);
        mg.visitLineNumber(65533, bodyCallEnd);
        mg.goTo(end);
    }

    /**
     * Each method's cache entry is looked up by owner and descriptor. Methods without an entry are
     * skipped, and entries already in the list are not added again, so a constructor from both
     * sources appears once.
     */
    private void collectConstructors(List<ConstructorCacheEntry> entryList, Collection<MethodInfo> methods) {
        for (MethodInfo mInfo : methods) {
            ConstructorCache cache = context.getConstructorCache();
            ConstructorCacheEntry entry = cache.get(mInfo.owner, mInfo.getDescriptor());
            if (entry != null && !entryList.contains(entry)) {
                entryList.add(entry);
            }
        }
    }

    /**
     * Keeps constructors whose order in this class is within the context's limit, and a limit of
     * -1 keeps all of them. For example, with a limit of 2, a constructor of order 3 is dropped
     * and one of order 2 is kept.
     */
    private Collection<MethodInfo> filterConstructors(Collection<MethodInfo> methods) {
        Collection<MethodInfo> filtered = new ArrayList<>();
        int constructorLimit = context.getConstructorLimit();

        for (MethodInfo mInfo : methods) {
            if (constructorLimit != -1 && constructorLimit < ConstructorOrder.getOrder(classDescriptor, mInfo)) {
                continue;
            }
            filtered.add(mInfo);

        }
        return filtered;
    }

}
