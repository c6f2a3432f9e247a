/*
 * Rewrites the method calls and field accesses in one method's bytecode so that they still link
 * after classes are reloaded. Each call or field owner is mapped through the rename registry and
 * resolved by the inherited fieldResolver. The resolved member then decides the outcome: the
 * instruction is emitted unchanged, or it is replaced by a selector call, a reflective callSuper
 * or a renamed member on the versioned class. Constructor, static and field lookups are memoized
 * in the ClassLookup maps. A MissingDependencyException always falls back to the unchanged
 * instruction. Every method body also starts with an injected call to SelectorInvokerHelper.clear.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.reflect.ClassReflectionUtil;
import com.talnolio.jrebel.android.runtime.reflect.MethodReflectionUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.JRConPlaceHolder;
import com.talnolio.jrebel.android.runtime.reload.runtime.SelectorInvokerHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.SuperInvocationHandler;
import com.talnolio.jrebel.android.runtime.reload.runtime.config.RebelAgentConfiguration;
import com.talnolio.jrebel.android.runtime.reload.runtime.config.RebelInternalConfiguration;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionMethodHelper;
import com.zt.jrebel.android.service.instrument.util.LookupUtil;

import java.lang.reflect.Modifier;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Method visitor that sits in an ASM chain, writing rewritten code through both the inherited gen
 * adapter and the underlying mv.
 */
public class InvocationRewriter
        extends FieldAccessAdapter {
    private static final Logger log = LoggerFactory.getLogger(com.talnolio.jrebel.android.InvocationRewriter.class);

    /**
     * Raw access flags of the method being visited; only visitParameterAnnotation reads them, to
     * tell static methods apart.
     */
    private final int access;

    /**
     * Forwards every argument to FieldAccessAdapter and keeps its own copy of the access flags.
     */
    public InvocationRewriter(MethodVisitor mv, RuntimeOptions context, String ownerName, ClassInfo classData, ClassContext classNode, int access, String methodName, String methodDesc, String signature) {
        super(mv, context, ownerName, classNode, classData, access, methodName, methodDesc, signature);
        this.access = access;
    }

    /**
     * When RebelAgentConfiguration allows it, a local variable named this is renamed that in the
     * debug table; slot and range are kept.
     */
    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        if (RebelAgentConfiguration.isThisRenameAllowed() && name.equals("this")) {
            name = "that";
        }
        super.visitLocalVariable(name, desc, signature, start, end, index);
    }

    /**
     * Only INVOKEVIRTUAL reaches the code after the INVOKESPECIAL, INVOKESTATIC and
     * INVOKEINTERFACE branches, since each of those returns. Every rewrite path leaves on the
     * stack what the original call would have left.
     */
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // Array owners such as "[I" are not class names that can be resolved, so calls on them,
        // for example clone on an int array, pass through untouched.
        if (owner.charAt(0) == '[') {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            return;
        }
        if (opcode == INVOKESPECIAL) {
            if ("<init>".equals(name)) {
                try {
                    LookupUtil.LookupResult res;
                    // The owner is mapped through the rename registry before resolving, so a
                    // renamed class is looked up under its current name.
                    ClassDescriptor owningClass = this.fieldResolver.resolveClass(this.context.getRenameRegistry().mapClassName(owner));
                    ClassLookup cl = this.fieldResolver;

                    ClassLookup.MemberKey key = new ClassLookup.MemberKey(owningClass, "<init>", desc);
                    // Constructor lookups are memoized in the shared lookupResults map, keyed by
                    // class, "<init>" and descriptor, so repeated new expressions reuse one
                    // search.
                    res = cl.lookupResults.get(key);
                    if (res == null) {
                        res = LookupUtil.findConstructor(cl.classRef, owningClass, desc);
                        cl.lookupResults.put(key, res);
                    }
                    // A constructor that exists and is accessible under the magic-accessor setting
                    // is called directly, and no cache entry is needed.
                    if (res != null && this.fieldResolver.isCompatible(res.modifiers, res.owner, RebelInternalConfiguration.magicAccessor())) {
                        this.gen.visitMethodInsn(INVOKESPECIAL, owner, "<init>", desc, false);
                        return;
                    }
                } catch (LookupUtil.MissingDependencyException mde) {
                    this.gen.visitMethodInsn(INVOKESPECIAL, owner, "<init>", desc, false);
                    return;
                }
                // Any other constructor must have a prepared entry in the constructor cache. A
                // missing entry is a hard error that names the class and method being transformed.
                ConstructorCacheEntry cce = this.context.getConstructorCache().findEntry(owner, desc);

                if (cce == null) {
                    throw new IllegalStateException("failed to find constructor entry for owner " + owner + " with desc " + desc + " while transforming " + this.classNode.name + "." + this.methodName);
                }

                // The selector constructor receives the boxed arguments plus a JRConPlaceHolder
                // holding the entry's cache index. The still-uninitialized object under them is
                // initialized through the descriptor Constants.CONSTRUCTOR_SELECTOR_METHOD_DESC.
                BytecodeHelper.boxArgumentsToArray(this.gen, desc);
                this.mv.visitTypeInsn(NEW, Type.getInternalName(JRConPlaceHolder.class));
                this.mv.visitInsn(DUP);
                // The index is that of the entry in the constructor cache's ordering; it is pushed
                // as an int for JRConPlaceHolder(int).
                LambdaBytecodeUtils.pushInt(this.mv, this.context.getConstructorCache().indexOf(cce));
                this.mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(JRConPlaceHolder.class), "<init>", "(I)V", false);

                // The owner and descriptor context is pushed only around this one emitted
                // instruction and popped straight after it.
                ConstructorRewriteAdapter.pushContext(owner, desc);
                this.mv.visitMethodInsn(INVOKESPECIAL, owner, "<init>", Constants.CONSTRUCTOR_SELECTOR_METHOD_DESC, false);
                ConstructorRewriteAdapter.popContext();

                return;
            }
            rewriteSpecialCall(owner, name, desc);
            return;
        }
        // Static calls, including private and native ones, are handled by rewriteStaticCall.
        if (opcode == INVOKESTATIC) {
            rewriteStaticCall(owner, name, desc);
            return;
        }
        // Interface calls stay as written when the owner cannot be resolved. They also stay when
        // the method is found on an interface or on Object.
        if (opcode == INVOKEINTERFACE) {
            try {
                ClassDescriptor owningClass = this.fieldResolver.resolveClass(this.context.getRenameRegistry().mapClassName(owner));
                if (owningClass == null) {
                    this.gen.visitMethodInsn(INVOKEINTERFACE, owner, name, desc, true);
                    return;
                }

                LookupUtil.LookupResult result = this.fieldResolver.lookupMethod(owningClass, name, desc, false);
                // With no method found, a mutable owner is routed through the selector, while an
                // immutable one keeps the plain invokeinterface.
                if (result == null) {

                    log.debug("possible partial reload detected, when trying to lookup interface method {} in owner {}", name, owner);
                    if (!owningClass.mutable) {
                        this.gen.visitMethodInsn(INVOKEINTERFACE, owner, name, desc, true);
                        return;
                    }
                } else if (result.owner.interfaced || ClassDescriptor.objectType == result.owner) {
                    this.gen.visitMethodInsn(INVOKEINTERFACE, owner, name, desc, true);

                    return;
                }
            } catch (LookupUtil.MissingDependencyException mde) {
                this.gen.visitMethodInsn(INVOKEINTERFACE, owner, name, desc, true);

                return;
            }
            BytecodeHelper.boxArgumentsToArray(this.gen, desc);
            BytecodeHelper.emitInterfaceSelectorCall(this.gen, owner, name, desc, this.context);

            return;
        }
        // An INVOKEVIRTUAL of Object.clone becomes a static call that takes the receiver already
        // on the stack as its one argument.
        if (owner.equals("java/lang/Object") && name.equals("clone") && desc.equals("()Ljava/lang/Object;")) {
            super.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ClassReflectionUtil.class), "invokeObjectClone", "(Ljava/lang/Object;)Ljava/lang/Object;", false);

            return;
        }
        ClassDescriptor calleeNode;
        try {
            calleeNode = this.fieldResolver.resolveClass(this.context.getRenameRegistry().mapClassName(owner));
            if (calleeNode == null) {
                super.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);
                return;
            }
            // The first lookup passes false and the second passes true; either kind of miss first
            // triggers the other lookup.
            LookupUtil.LookupResult result = this.fieldResolver.lookupMethod(calleeNode, name, desc, false);
            if (result != null) {
                if (this.fieldResolver.isCompatible(result.modifiers, result.owner, false)) {
                    // A visible method that is public, protected or private needs no rewrite.
                    // Package-private methods are checked again because their visibility can
                    // depend on the reloaded class.
                    if ((Modifier.isProtected(result.modifiers) || Modifier.isPublic(result.modifiers) || Modifier.isPrivate(result.modifiers))) {
                        super.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);

                        return;
                    }
                    result = this.fieldResolver.lookupMethod(calleeNode, name, desc, true);
                    if (result != null) {

                        ClassInfo sourceNode = result.owner.loader.getClassInfo(result.owner);

                        // For a package-private match, only a declaring class whose ClassInfo
                        // reports a modification sends the call to the selector fallback.
                        if (!sourceNode.isModified()) {
                            super.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);
                            return;
                        }
                    } else {
                        super.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);
                        return;
                    }

                } else if (Modifier.isProtected(result.modifiers)) {
                    if (Modifier.isFinal(result.modifiers)) {
                        BytecodeHelper.boxArgumentsToArray(this.gen, desc);
                        this.gen.visitLdcInsn(name);
                        this.gen.visitLdcInsn(desc);
                        this.gen.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ReflectionMethodHelper.class), "callSuper", "(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", false);

                        // callSuper returns Object, so it is adapted to the original return type.
                        // References and arrays are cast, void discards the value, and a primitive
                        // such as int is unboxed.
                        Type returnType = Type.getReturnType(desc);
                        int sort = returnType.getSort();
                        if (sort == Type.OBJECT || sort == Type.ARRAY) {
                            this.gen.checkCast(returnType);
                        } else if (sort == Type.VOID) {

                            this.gen.pop();
                        } else {

                            this.gen.unbox(Type.getReturnType(desc));
                        }
                        return;
                    }
                    // A non-final protected method is instead invoked on the current class, which
                    // inherits it, rather than on the original owner.
                    super.visitMethodInsn(INVOKEVIRTUAL, this.ownerName, name, desc, false);
                    return;
                }
            } else {
                // When the first lookup fails, the second lookup decides. Still nothing means the
                // call is left as is and logged, while a hit takes the selector path.
                result = this.fieldResolver.lookupMethod(calleeNode, name, desc, true);
                if (result == null) {
                    log.debug("method linkage check failed for method not found {}.{}", name, desc);
                    super.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);
                    return;
                }
            }
        } catch (LookupUtil.MissingDependencyException mde) {
            super.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);

            return;
        }
        // Only cases that found the method but could not link it directly reach the selector
        // fallback.
        emitSelectorFallback(calleeNode, name, desc, owner);
    }


    /**
     * The NOP gives the line marker Constants.LINE_STEP_OVER an instruction to attach to, ahead of
     * any original code.
     */
    @Override
    public void visitCode() {
        super.visitCode();
        Label first = new Label();
        visitLabel(first);
        visitLineNumber(Constants.LINE_STEP_OVER, first);
        visitInsn(NOP);
        // Each method entry clears SelectorInvokerHelper state before the body runs.
        this.gen.visitMethodInsn(INVOKESTATIC, Type.getInternalName(SelectorInvokerHelper.class), "clear", "()V", false);
    }

    /**
     * Rewrites INVOKESPECIAL calls other than constructors. These are private calls within the
     * class, calls to interfaces and super calls.
     */
    private void rewriteSpecialCall(String owner, String name, String desc) {
        // A call inside the same class goes to the versioned class as a static method, unless the
        // target is native and must remain a real native method.
        if (owner.equals(this.ownerName)) {
            MethodInfo method = this.classData.baseInfo.findMethod(name, desc);
            if (method != null && Modifier.isNative(method.access)) {
                if (Modifier.isPrivate(method.access)) {
                    // Private natives are reached by a mangled name. For owner a/b/C and method m
                    // it is __jr_native__$a_b_C$m.
                    super.visitMethodInsn(INVOKEVIRTUAL, owner, "__jr_native__$" + this.ownerName.replace('/', '_') + "$" + name, desc, false);
                    return;
                }
                super.visitMethodInsn(INVOKESPECIAL, owner, name, desc, false);

                return;
            }
            // The receiver is still on the stack and becomes an argument. The descriptor is
            // therefore rebuilt from owner and desc for the static form.
            super.visitMethodInsn(INVOKESTATIC, this.classData.getVersionedName(), name, LambdaBytecodeUtils.buildMethodDescriptor(owner, desc), false);

            return;
        }
        // Owners other than the direct superclass are examined here. A resolved non-interface
        // owner falls through to the hierarchy handling below.
        if (!owner.equals(this.classData.baseInfo.superName)) {
            try {
                ClassDescriptor calleeNode = this.fieldResolver.resolveClass(this.context.getRenameRegistry().mapClassName(owner));
                if (calleeNode == null) {
                    // Unresolvable owners and any exception in this block keep an invokespecial
                    // marked as an interface call.
                    super.visitMethodInsn(INVOKESPECIAL, owner, name, desc, true);
                    return;
                }
                if (calleeNode.interfaced) {
                    LookupUtil.LookupResult result = this.fieldResolver.lookupMethod(calleeNode, name, desc, false);
                    if (result == null) {

                        log.debug("possible partial reload detected, when trying to lookup method for INVOKESPECIAL {} in owner {}", name, owner);

                        ClassDescriptor tmpClass = calleeNode;
                        // If the method is missing, the superclass chain is climbed past immutable
                        // classes. Reaching the top without a mutable class turns the call into a
                        // thrown NoSuchMethodError built by
                        // MethodReflectionUtil.resolveSelectorError.
                        while (!tmpClass.mutable) {
                            tmpClass = tmpClass.getSuperClass();
                            if (tmpClass == null) {
                                this.gen.pop();
                                this.gen.push(owner);

                                this.gen.loadArg(0);
                                this.gen.invokeStatic(Type.getType(MethodReflectionUtil.class), Method.getMethod("NoSuchMethodError resolveSelectorError(String, int)"));

                                this.gen.throwException();
                                return;
                            }
                        }
                    } else {
                        // The walk stops at the declaring class or at the first immutable class.
                        // The direct invokespecial is kept only if the declaring class was reached
                        // through mutable classes alone.
                        ClassDescriptor tmpClass = calleeNode;
                        while (tmpClass != result.owner) {
                            if (!tmpClass.mutable) {
                                break;
                            }
                            tmpClass = tmpClass.getSuperClass();
                        }
                        if (tmpClass == result.owner) {
                            super.visitMethodInsn(INVOKESPECIAL, owner, name, desc, true);

                            return;
                        }
                    }
                    // The selector index comes from the context's selector table. The swap puts it
                    // below the argument array to match the (I[Ljava/lang/Object;) order of
                    // __jr_selector__.
                    BytecodeHelper.boxArgumentsToArray(this.gen, desc);
                    this.gen.push(this.context.selectorTable().indexOf(name, desc, this.context.ownerResolver()));
                    this.gen.swap();
                    this.gen.visitMethodInsn(INVOKESPECIAL, owner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", true);
                    BytecodeHelper.convertReturnValue(this.gen, desc);
                    return;
                }
            } catch (Exception e) {
                super.visitMethodInsn(INVOKESPECIAL, owner, name, desc, true);

                return;
            }
        }
        // The method is looked up from the class that classNode resolves to. If it is not found
        // there, a NoSuchMethodException sends the call to the super selector.
        ClassDescriptor classInHierarchy = this.classNode.resolveClass();
        try {
            MethodInfo mi = classInHierarchy.findMethodInHierarchy(name, desc);
            // Non-final methods, and final ones that are neither protected nor hidden, go through
            // SuperInvocationHandler. Final protected or hidden methods use reflection instead.
            if (!Modifier.isFinal(mi.access) || (!Modifier.isProtected(mi.access) && !mi.hidden)) {
                Label mainLabel = new Label();
                Label endLabel = new Label();

                this.mv.visitVarInsn(ALOAD, 0);
                this.gen.visitLdcInsn(classInHierarchy.name);
                this.gen.visitLdcInsn(name);
                this.gen.visitLdcInsn(desc);
                // prepareSuperInvoke takes this, the class name, the method name and the
                // descriptor, and leaves a boolean on top of the original arguments.
                this.gen.visitMethodInsn(INVOKESTATIC, Type.getInternalName(SuperInvocationHandler.class), "prepareSuperInvoke", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                // For an immutable class the boolean is discarded and the method is invoked
                // virtually on the current class.
                if (!classInHierarchy.mutable) {
                    this.gen.pop();

                    this.gen.visitMethodInsn(INVOKEVIRTUAL, this.ownerName, name, desc, false);
                } else {
                    // For a mutable class a nonzero result takes the super selector path. Zero
                    // keeps the virtual call, and both paths join at endLabel.
                    this.gen.ifZCmp(GeneratorAdapter.NE, mainLabel);

                    this.gen.visitMethodInsn(INVOKEVIRTUAL, this.ownerName, name, desc, false);
                    this.gen.goTo(endLabel);
                    this.gen.visitLabel(mainLabel);

                    BytecodeHelper.boxArgumentsToArray(this.gen, desc);
                    BytecodeHelper.emitSuperSelectorCall(this.gen, this.ownerName, name, desc, this.context);
                }
                this.gen.visitLabel(endLabel);

                return;
            }

            // Same reflective callSuper and return-type adaptation as the protected final case in
            // visitMethodInsn.
            BytecodeHelper.boxArgumentsToArray(this.gen, desc);
            this.gen.visitLdcInsn(name);
            this.gen.visitLdcInsn(desc);
            this.gen.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ReflectionMethodHelper.class), "callSuper", "(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", false);

            Type returnType = Type.getReturnType(desc);
            int sort = returnType.getSort();
            if (sort == Type.OBJECT || sort == Type.ARRAY) {
                this.gen.checkCast(returnType);
            } else if (sort == Type.VOID) {

                this.gen.pop();
            } else {

                this.gen.unbox(Type.getReturnType(desc));
            }
        } catch (NoSuchMethodException e) {
            BytecodeHelper.boxArgumentsToArray(this.gen, desc);
            BytecodeHelper.emitSuperSelectorCall(this.gen, this.ownerName, name, desc, this.context);
        }
    }

    /**
     * Decides whether a static call can stay direct or must go through the static selector after
     * reloads.
     */
    private void rewriteStaticCall(String owner, String name, String desc) {
        ClassDescriptor resolved;
        // The method __jr_copy_enum_filed__ always lives on the versioned class and is called
        // there with its descriptor unchanged.
        if ("__jr_copy_enum_filed__".equals(name)) {
            super.visitMethodInsn(INVOKESTATIC, this.classData.getVersionedName(), name, desc, false);
            return;
        }
        try {
            resolved = this.fieldResolver.resolveClass(this.context.getRenameRegistry().mapClassName(owner));
            ClassLookup cl = this.fieldResolver;

            // Static lookups are memoized separately in staticLookups, keyed by class, name and
            // descriptor.
            ClassLookup.MemberKey key = new ClassLookup.MemberKey(resolved, name, desc);
            LookupUtil.LookupResult result = cl.staticLookups.get(key);
            if (result == null) {
                result = LookupUtil.findStaticMethod(cl.classRef, resolved, name, desc, false);
                cl.staticLookups.put(key, result);
            }
            if (result == null) {
                super.visitMethodInsn(INVOKESTATIC, owner, name, desc, false);
                return;
            }
            // Native statics are never redirected to the versioned class. A private native on the
            // current class uses the same __jr_native__$ mangling as rewriteSpecialCall.
            if (Modifier.isNative(result.modifiers)) {
                if (Modifier.isPrivate(result.modifiers) && owner.equals(this.ownerName)) {
                    super.visitMethodInsn(INVOKESTATIC, owner, "__jr_native__$" + this.ownerName.replace('/', '_') + "$" + name, desc, false);
                } else {
                    super.visitMethodInsn(INVOKESTATIC, owner, name, desc, false);
                }

                return;
            }
            // A private static declared by the class being transformed moves to the versioned
            // class under the name given by Conventions.staticMethodName.
            if (Modifier.isPrivate(result.modifiers) && this.classNode.equals(result.owner)) {
                super.visitMethodInsn(INVOKESTATIC, this.classData.getVersionedName(), Conventions.staticMethodName(name), desc, false);

                return;
            }
            // Only results resolved through the table are checked further; any other match is
            // linked directly.
            if (!result.resolvedByTable) {
                super.visitMethodInsn(INVOKESTATIC, owner, name, desc, false);

                return;
            }
            ClassInfo resolvedChild = this.context.getClassRegistry().getClassInfo(result.owner);

            MethodInfo methodInfo = resolvedChild.loadedInfo.findMethod(name, desc);
            // If the loaded version of the declaring class still has the method as static, the
            // direct call remains valid.
            if (methodInfo != null && Modifier.isStatic(methodInfo.access)) {
                super.visitMethodInsn(INVOKESTATIC, owner, name, desc, false);
                return;
            }
        } catch (LookupUtil.MissingDependencyException mde) {
            super.visitMethodInsn(INVOKESTATIC, owner, name, desc, false);

            return;
        }
        // Before the selector call, the owner is replaced by the first class up the resolveClass
        // chain that declares the method. The selector is then addressed to the declarer rather
        // than to the name in the instruction.
        ClassDescriptor current = resolved;
        if (current != null) {
            while (current != null) {
                MethodInfo lookupMethod = current.findMethod(name, desc);
                if (lookupMethod != null) {
                    owner = lookupMethod.owner;
                    break;
                }
                current = current.resolveClass();
            }
        }
        BytecodeHelper.boxArgumentsToArray(this.gen, desc);
        BytecodeHelper.emitStaticSelectorCall(this.gen, owner, name, desc, this.context);
    }

    /**
     * Chooses between the package selector and the virtual selector for a call that could not be
     * linked directly.
     */
    private void emitSelectorFallback(ClassDescriptor owningClass, String name, String desc, String owner) {
        boolean packagePrivate = false;

        ClassInfo res = this.context.getClassRegistry().getClassInfo(owningClass);
        MethodInfo lookupMethod;
        // Package-private here means the class's current version declares the method neither
        // public nor protected. A class unknown to the registry uses the virtual selector.
        if (res != null && (lookupMethod = res.getCurrent().findMethod(name, desc)) != null && !Modifier.isPublic(lookupMethod.access) && !Modifier.isProtected(lookupMethod.access)) {
            packagePrivate = true;
        }

        log.trace("INVOKEVIRTUAL " + owner + "." + name + desc + " from " + this.ownerName + "." + this.methodName + this.methodDesc + " -> " + this.ownerName + "." + "__jr_selector__" + "(I[Ljava/lang/Object;)Ljava/lang/Object; (selector fallback)");

        BytecodeHelper.boxArgumentsToArray(this.gen, desc);
        if (packagePrivate) {
            BytecodeHelper.emitPackageSelectorCall(this.gen, owner, name, desc, this.context);
        } else {
            BytecodeHelper.emitVirtualSelectorCall(this.gen, owner, name, desc, this.context);
        }
    }


    /**
     * Replaces field accesses that would no longer link with accessor calls or generated field
     * access code.
     */
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        boolean staticAccess = (opcode == GETSTATIC || opcode == PUTSTATIC);
        try {
            LookupUtil.LookupResult lookupRes;
            ClassDescriptor forResolve = this.fieldResolver.resolveClass(this.context.getRenameRegistry().mapClassName(owner));
            ClassLookup cl = this.fieldResolver;

            // The key includes the static flag, so a static and an instance field with the same
            // name and descriptor are cached separately.
            ClassLookup.FlaggedMemberKey key = new ClassLookup.FlaggedMemberKey(forResolve, name, desc, staticAccess);
            lookupRes = cl.flaggedLookups.get(key);
            if (lookupRes == null) {
                lookupRes = LookupUtil.findField(cl.classRef, forResolve, name, desc, staticAccess);
                cl.flaggedLookups.put(key, lookupRes);
            }
            // A missing field is logged and the instruction emitted unchanged.
            if (lookupRes == null) {

                log.debug("expected field not found in {}", owner);
                super.visitFieldInsn(opcode, owner, name, desc);
                return;
            }
            // Fields not resolved through the table are accessed directly when compatible. Static
            // access, or the magic-accessor setting, relaxes that check.
            if (!lookupRes.resolvedByTable) {

                if (this.fieldResolver.isCompatible(lookupRes.modifiers, lookupRes.owner, (staticAccess || RebelInternalConfiguration.magicAccessor()))) {
                    super.visitFieldInsn(opcode, owner, name, desc);
                } else if (opcode == GETFIELD) {
                    String getterMethod = Conventions.superFieldGetterName(name, desc, this.ownerName);
                    String getterDesc = "()" + desc;

                    super.visitMethodInsn(INVOKEVIRTUAL, this.ownerName, getterMethod, getterDesc, false);
                } else {
                    String setterMethod = Conventions.superFieldSetterName(name, desc, this.ownerName);
                    String setterDesc = "(" + desc + ")" + "V";
                    super.visitMethodInsn(INVOKEVIRTUAL, this.ownerName, setterMethod, setterDesc, false);
                }
                return;
            }
            ClassInfo cv = this.context.getClassRegistry().getClassInfo(lookupRes.owner);

            FieldInfo fi = cv.loadedInfo.findField(name, desc);

            // Direct access is kept only if the loaded class still has the field with the same
            // staticness and has not changed. Only interfaces are ever treated as changed here.
            if (fi != null && Modifier.isStatic(fi.access) == staticAccess) {
                boolean changed;
                if (!cv.isInterface()) {
                    changed = false;
                } else if (cv.isChanged()) {
                    changed = true;
                } else {
                    // The result of getCurrent() is discarded; isChanged is read again only after
                    // that call.
                    cv.getCurrent();
                    changed = cv.isChanged();
                }
                if (!changed) {
                    super.visitFieldInsn(opcode, owner, name, desc);
                    return;
                }
            }
            // The declaring class's dotted name is converted to internal form, so a.b.C becomes
            // a/b/C, before emitting the access.
            String ownerName = lookupRes.owner.name.replace('.', '/');
            switch (opcode) {
                case GETFIELD:
                    emitInstanceFieldGet(ownerName, name, desc);
                    return;
                case PUTFIELD:
                    emitInstanceFieldPut(ownerName, name, desc);
                    return;
                case GETSTATIC:
                    emitStaticFieldGet(ownerName, name, desc, lookupRes.owner.interfaced);
                    return;
                case PUTSTATIC:
                    emitStaticFieldPut(ownerName, name, desc, lookupRes.owner.interfaced);
                    return;
            }
            // Field instructions carry only the four opcodes handled above, so this is reached
            // only for a bad opcode.
            throw new IllegalArgumentException("unexpected opcode: " + opcode);

        } catch (LookupUtil.MissingDependencyException mde) {
            super.visitFieldInsn(opcode, owner, name, desc);
            return;
        }
    }

    /**
     * For instance methods other than constructors the parameter index is moved up by one. An
     * annotation on parameter 0 of an instance method m(String) is reported as parameter 1, while
     * static methods and constructors keep their indices.
     */
    @Override
    public AnnotationVisitor visitParameterAnnotation(int param, String desc, boolean visible) {
        boolean isInitOrStatic = (this.methodName.equals("<init>") || (this.access & ACC_STATIC) != 0);
        param += isInitOrStatic ? 0 : 1;
        return super.visitParameterAnnotation(param, desc, visible);
    }

}
