/*
 * Forwards every constructor instruction unchanged to the wrapped visitor while also recording
 * copies, with remapped labels, into two instruction lists. Before the super or this constructor
 * call, recording goes to bodyBuffer, and each PUTFIELD or unpaired JrFields call moves what has
 * accumulated into replayBuffer. At that call, bodyBuffer is ended with an ARETURN, after code
 * packing the call arguments into an Object[] or, for the JRConPlaceHolder form, after trimming
 * its last instructions. The same call is linked to its callee in the context's constructor cache,
 * and recording then switches to replayBuffer. visitEnd hands both lists and the visitMaxs sizes
 * to the listener; pushContext sets, and popContext clears, a per-thread target used only for the
 * JRConPlaceHolder form.
 */
package com.talnolio.jrebel.android;

import static org.objectweb.asm.Opcodes.*;

import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.reload.runtime.JRConPlaceHolder;
import com.talnolio.jrebel.android.runtime.reload.runtime.JrFields;

import java.util.IdentityHashMap;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConstructorRewriteAdapter extends MethodAdapter {
  private static final Logger logger = LoggerFactory.getLogger(ReloadClassAdapter.class);

  // name of the class we're currently visiting
  private final String className;
  /**
   * Maps each label of the incoming code to a fresh Label for the recorded copies, by identity, so
   * one original always yields the same copy.
   */
  private final IdentityHashMap<Label, Label> labelMap = new IdentityHashMap<Label, Label>();
  /**
   * Instructions recorded before the super or this call since the last flush, later closed by the
   * ARETURN tail.
   */
  private final InstructionList bodyBuffer = new InstructionList();
  /**
   * Receives flushed pre-call instructions, every try-catch block, and everything recorded after
   * the super or this call.
   */
  private final InstructionList replayBuffer = new InstructionList();
  private final RewriteListener listener;
  /**
   * Target for newly recorded instructions: bodyBuffer until the super or this call is handled,
   * replayBuffer afterwards.
   */
  private InstructionList currentBuffer = bodyBuffer;
  /**
   * Counts NEW instructions whose <init> call has not yet appeared; while positive, an <init> call
   * belongs to one of those objects rather than being the super or this call.
   */
  private int pendingNewCount = 0;
  /**
   * Set once the super or this call is handled; after that PUTFIELD and JrFields flushing and
   * <init> handling stop.
   */
  private boolean rewritten;
  private int maxLocals;
  private int maxStack;
  private final String descriptor;
  private final ReloadContext context;

  public ConstructorRewriteAdapter(MethodVisitor mv, String className, String descriptor, RewriteListener listener,
      ReloadContext context) {
    super(mv);
    this.className = className;
    this.listener = listener;
    this.descriptor = descriptor;
    this.context = context;
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    // Stored for the listener, since ASM calls visitMaxs before visitEnd; these are the original
    // method's sizes and are handed on unchanged.
    this.maxLocals = maxLocals;
    this.maxStack = maxStack;
    super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
    currentBuffer.add(new FieldInstruction(opcode, owner, name, desc));

    // a field store flushes the buffered instructions to the replay buffer
    if (!rewritten && opcode == PUTFIELD) {
      for (Instruction i : currentBuffer.instructions) {
        replayBuffer.add(i);
      }
      currentBuffer.instructions.clear();
    }

    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public final void visitIincInsn(int var, int increment) {
    currentBuffer.add(new IincInstruction(var, increment));
    super.visitIincInsn(var, increment);
  }

  @Override
  public final void visitInsn(int opcode) {
    currentBuffer.add(new OpcodeInstruction(opcode));
    super.visitInsn(opcode);
  }

  @Override
  public final void visitIntInsn(int opcode, int operand) {
    currentBuffer.add(new IntInstruction(opcode, operand));
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public final void visitJumpInsn(int opcode, Label label) {
    // The recorded copy uses the mapped label while the delegate still gets the original one.
    currentBuffer.add(new JumpInstruction(opcode, mapLabel(label)));
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public final void visitLdcInsn(Object cst) {
    currentBuffer.add(new LdcInstruction(cst));
    super.visitLdcInsn(cst);
  }

  @Override
  public final void visitLabel(Label label) {
    currentBuffer.add(new LabelInstruction(mapLabel(label)));
    super.visitLabel(label);
  }

  @Override
  public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // Handler ranges skip currentBuffer and always go to replayBuffer, even while the code they
    // cover is still being recorded into bodyBuffer.
    replayBuffer.add(new TryCatchInstruction(mapLabel(start), mapLabel(end), mapLabel(handler), type));
    super.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    currentBuffer.add(new LookupSwitchInstruction(mapLabel(dflt), keys, mapLabels(labels)));
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  /**
   * Set by a __JR_FIELDS__ or __JR_STATIC_FIELDS__ call; the next JrFields invokevirtual clears it
   * and is recorded without a flush.
   */
  private boolean jrFieldsPending = false;

  @Override
  public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // The owner test uses contains, so any owner whose internal name includes the JrFields name
    // qualifies.
    if (!rewritten && owner.contains(Type.getInternalName(JrFields.class)) && opcode == INVOKEVIRTUAL) {
      // a JrFields call either completes a pending field access or flushes the buffer
      if (jrFieldsPending) {
        jrFieldsPending = false;
        currentBuffer.add(new MethodCallInstruction(opcode, owner, name, desc, itf));
      } else {
        // flush unflushed buffer
        currentBuffer.add(new MethodCallInstruction(opcode, owner, name, desc, itf));
        for (Instruction i : currentBuffer.instructions) {
          replayBuffer.add(i);
        }
        currentBuffer.instructions.clear();
      }
    } else if ((!rewritten && name.contains("__JR_FIELDS__") && !owner.equals(className) && opcode == INVOKEVIRTUAL) ||
        (name.contains("__JR_STATIC_FIELDS__") && opcode == INVOKESTATIC)) {
      jrFieldsPending = true;
      currentBuffer.add(new MethodCallInstruction(opcode, owner, name, desc, itf));
    } else if (!rewritten && opcode == INVOKESPECIAL && "<init>".equals(name)) {
      // For super(new Foo()), NEW Foo raises the count to 1, Foo.<init> drops it to 0 and is
      // recorded, and the next <init> seen with count 0 is the super call.
      if (pendingNewCount > 0) {
        pendingNewCount--;
        currentBuffer.add(new MethodCallInstruction(opcode, owner, name, desc, itf));
      } else {
        // This call is forwarded to the delegate but recorded in neither buffer.
        rewritten = true;
        // For a descriptor naming JRConPlaceHolder, linking uses the pushed per-thread
        // ConstructorTarget when one is present, and bodyBuffer's tail is trimmed instead of
        // packing arguments.
        if (desc.contains(Type.getInternalName(JRConPlaceHolder.class))) {
          ConstructorCacheEntry entry = context.getConstructorCache().findEntry(this.className, this.descriptor);
          final ConstructorTarget constructorTarget = contextHolder.get();
          if (constructorTarget != null) {
            linkConstructor(context.getConstructorCache().findEntry(constructorTarget.owner, constructorTarget.descriptor), owner, desc, entry);
          }
          // drop the last four buffered instructions
          for (int i = 0; i < 4; i++) {
            currentBuffer.removeLast();
          }
          // If ACONST_NULL is then last, it and the instruction before it are replaced by code
          // creating an empty Object[].
          if (currentBuffer.last() instanceof OpcodeInstruction && ((OpcodeInstruction) currentBuffer.last()).opcode == ACONST_NULL) {
            currentBuffer.removeLast();
            currentBuffer.removeLast();
            // instead, put new Object[0]
            currentBuffer.add(new IntInstruction(BIPUSH, 0));
            currentBuffer.add(new TypeInsn(ANEWARRAY, Type.getInternalName(Object.class)));
          }
          // load return value if needed and return
          currentBuffer.add(new OpcodeInstruction(ARETURN));

          // All later instructions are recorded into replayBuffer.
          currentBuffer = replayBuffer;

          // Forwards the call here and returns, skipping the argument packing and the forward at
          // the end of the method.
          super.visitMethodInsn(opcode, owner, name, desc, itf);
          return;
        }
        Type[] oldArgumentTypes = Type.getArgumentTypes(desc);
        // Slot 0 holds this, so the first free local follows the parameters; for a constructor
        // taking (String, long) it is 1 + 1 + 2 = 4.
        int maxLocal = 1;
        for (Type t : Type.getArgumentTypes(this.descriptor))
          maxLocal += t.getSize();

        // pack the super constructor arguments into an Object[] stored after the parameters
        currentBuffer.add(new IntInstruction(BIPUSH, oldArgumentTypes.length));
        currentBuffer.add(new TypeInsn(ANEWARRAY, Type.getInternalName(Object.class)));
        currentBuffer.add(new VarInsn(ASTORE, maxLocal));

        // Runs from the last argument to the first because the last one is on top of the stack;
        // each pass stores one value at index j.
        for (int j = oldArgumentTypes.length - 1; j >= 0; j--) {
          Type t = oldArgumentTypes[j];
          // move the array below the argument value
          currentBuffer.add(new VarInsn(ALOAD, maxLocal));
          // With value and then array on top, DUP_X1 (or DUP_X2 across a long or double) copies
          // the array under the value, and POP leaves array, value.
          currentBuffer.add(new OpcodeInstruction(t.getSize() == 2 ? DUP_X2 : DUP_X1));
          currentBuffer.add(new OpcodeInstruction(POP));

          // if primitive then use boxing
          if (t.getDescriptor().length() == 1) {
            BoxingInfo boxer = BoxingInfo.valueOf(t.getDescriptor());
            currentBuffer.add(new MethodCallInstruction(INVOKESTATIC, boxer.wrapperName, "valueOf", boxer.valueOfDescriptor, false));
          }

          currentBuffer.add(new IntInstruction(SIPUSH, j));
          // The stack is array, boxed value, j; SWAP yields array, j, value, the order AASTORE
          // needs.
          currentBuffer.add(new OpcodeInstruction(SWAP));
          currentBuffer.add(new OpcodeInstruction(AASTORE));
        }

        // drop the receiver left on the stack
        currentBuffer.add(new OpcodeInstruction(POP));

        currentBuffer.add(new VarInsn(ALOAD, maxLocal));

        // return the argument array
        currentBuffer.add(new OpcodeInstruction(ARETURN));

        currentBuffer = replayBuffer;

        // look up in cache and link the super constructor
        ConstructorCacheEntry targetConstructor;
        // A missing entry for this constructor is fatal, whereas a missing callee entry is handled
        // inside linkConstructor.
        if ((targetConstructor = context.getConstructorCache().findEntry(this.className, this.descriptor)) == null)
          throw new IllegalStateException("constructor info not found in cache " + this.className + "<init>." + desc);

        ConstructorCacheEntry superConstructor = context.getConstructorCache().findEntry(owner, desc);
        linkConstructor(superConstructor, owner, desc, targetConstructor);
      }
    } else {
      currentBuffer.add(new MethodCallInstruction(opcode, owner, name, desc, itf));
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  /**
   * Points targetConstructor at the cache id of the constructor it calls. Without a cache entry
   * for the callee, a call to the same class gets a new delegate entry, and a call into a
   * registered, non-mutable owner is bound to its longest constructor whose parameters are a
   * strict prefix of desc, with desc added as an alias; otherwise a message is logged. When an
   * entry exists, the link is set and the target is written back only if it changed.
   */
  private void linkConstructor(ConstructorCacheEntry superConstructor, String owner, String desc, ConstructorCacheEntry targetConstructor) {
    // try the match
    if (superConstructor == null) {
      // attempt at linking to the same class
      if (owner.equals(this.className)) {
        ConstructorCacheEntry initDelegate = new ConstructorCacheEntry(desc, this.className, true, -1, 1);
        context.getConstructorCache().addEntry(initDelegate);

        targetConstructor.setCurrentSuperOrThisCall(context.getConstructorCache().idOf(initDelegate));

      } else {
        // otherwise look for the longest matching constructor of the owner
        ClassDescriptor classId = context.getClassRegistry().findClassId(owner);
        // The else branch below covers both an unregistered owner and a mutable one.
        if (classId != null && !classId.mutable) {
          ClassInfo cv = context.getClassRegistry().getClassInfo(classId);

          Type[] targetParameters = Type.getArgumentTypes(desc);
          int maxDifference = -1;
          String matchedDesc = null;

          // For desc (ILjava/lang/String;Z)V with constructors (I)V and (ILjava/lang/String;)V,
          // the second wins with two parameters; if no candidate matches, nothing is linked.
          for (MethodInfo methodInfo : cv.baseInfo.getConstructors()) {
            Type[] methodParameters = Type.getArgumentTypes(methodInfo.getDescriptor());

            // Rejects candidates not strictly shorter than the request and those no longer than
            // the best match so far.
            if (methodParameters.length >= targetParameters.length || methodParameters.length <= maxDifference) {
              continue;
            }

            boolean match = true;

            for (int i = 0; i < methodParameters.length; i++) {
              if (!methodParameters[i].equals(targetParameters[i])) {
                match = false;
                break;
              }
            }

            if (match) {
              maxDifference = methodParameters.length;
              matchedDesc = methodInfo.getDescriptor();
            }
          }

          if (matchedDesc != null) {
            if ((superConstructor = context.getConstructorCache().findEntry(owner, matchedDesc)) == null)
              throw new IllegalStateException("matched constructor info not found in cache" + this.className +
                  "<init>." + desc + " for owner: " + owner);
            // register the requested descriptor as an alias of the matched constructor
            ConstructorCache cache = context.getConstructorCache();
            Integer id = cache.findId(superConstructor.getProxyClassName(), superConstructor.getConDesc());
            // The alias key joins the matched entry's proxy class name directly with the requested
            // descriptor.
            cache.aliases.put(superConstructor.getProxyClassName() + desc, id);
            targetConstructor.setCurrentSuperOrThisCall(context.getConstructorCache().idOf(superConstructor));
          }
        } else {
          logger.debug("failed to find constructor info for classId {}", classId);
          logger.info("\nJRebel detected that class {} references a super constructor that does not exist.\n" +
              "This is a symptom of a stale class in your build folder.\n" +
              "A clean build will resolve any issues originating from stale classes\n", className);

        }
      }
    } else {
      // replace constructor
      boolean changed = targetConstructor.setCurrentSuperOrThisCall(context.getConstructorCache().idOf(superConstructor));
      // Only a changed link is stored back in the cache's entries.
      if (changed) {
        context.getConstructorCache().entries.put(context.getConstructorCache().idOf(targetConstructor), targetConstructor);
      }
    }
  }

  @Override
  public final void visitMultiANewArrayInsn(String desc, int dims) {
    currentBuffer.add(new MultiANewArrayInsn(desc, dims));
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    currentBuffer.add(new TableSwitchInstruction(min, max, mapLabel(dflt), mapLabels(labels)));
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public final void visitTypeInsn(int opcode, String type) {
    currentBuffer.add(new TypeInsn(opcode, type));
    if (opcode == NEW) {
      pendingNewCount++;
    }
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public final void visitVarInsn(int opcode, int var) {
    currentBuffer.add(new VarInsn(opcode, var));
    super.visitVarInsn(opcode, var);
  }

  @Override
  public final void visitEnd() {
    if (listener != null) {
      // flush buffered if no call was made in the constructor (shortcut)
      if (replayBuffer.instructions.size() == 0) {
        for (Instruction i : bodyBuffer.instructions) {
          replayBuffer.add(i);
        }
        bodyBuffer.instructions.clear();

        // put new Object[0]
        bodyBuffer.add(new IntInstruction(BIPUSH, 0));
        bodyBuffer.add(new TypeInsn(ANEWARRAY, Type.getInternalName(Object.class)));
        bodyBuffer.add(new OpcodeInstruction(ARETURN));
      }

      listener.accept(bodyBuffer, replayBuffer, maxStack, maxLocals);
    }
    super.visitEnd();
  }

  /**
   * Creates the copy on first sight, so a jump recorded before its label still points at the copy
   * that visitLabel later records, and recorded code never shares Label objects with the delegate.
   */
  private Label mapLabel(Label key) {
    Label x = labelMap.get(key);
    if (x == null) {
      x = new Label();
      labelMap.put(key, x);
    }
    return x;
  }

  private Label[] mapLabels(Label[] labels) {
    Label[] mapped = new Label[labels.length];
    for (int i = 0; i < labels.length; i++) {
      mapped[i] = mapLabel(labels[i]);
    }
    return mapped;
  }

  /**
   * Per-thread target read only by the JRConPlaceHolder branch; it stays set for later
   * constructors on the same thread until popContext.
   */
  private final static ThreadLocal<ConstructorTarget> contextHolder = new ThreadLocal<ConstructorTarget>();

  public static void pushContext(String superKey, String desc) {
    contextHolder.set(new ConstructorTarget(superKey, desc));
  }

  public static void popContext() {
    contextHolder.remove();
  }

  /**
   * Called from visitEnd with bodyBuffer, replayBuffer and the sizes from visitMaxs.
   */
  public static interface RewriteListener {
    void accept(InstructionList body, InstructionList unmappedBody, int maxStack, int maxLocals);
  }

  /**
   * Owner and descriptor whose cache entry the JRConPlaceHolder call is linked to.
   */
  public final static class ConstructorTarget {
    final String owner;
    final String descriptor;

    public ConstructorTarget(String owner, String descriptor) {
      this.owner = owner;
      this.descriptor = descriptor;
    }
  }
}
