package com.talnolio.jrebel.bundled.org.objectweb.asm.tree;

import com.talnolio.jrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.jrebel.bundled.org.objectweb.asm.Opcodes;

import java.util.Map;

/**
 * An instruction that increments a local variable.
 */
public class IincInsnNode extends AbstractInsnNode {

    /**
     * The operand of this instruction.
     */
    public int var;

    /**
     * The increment constant of this instruction.
     */
    public int incr;

    /**
     * Constructs a new {@link IincInsnNode}.
     *
     * @param var the operand of this instruction.
     * @param incr the increment constant of this instruction.
     */
    public IincInsnNode(final int var, final int incr) {
        super(Opcodes.IINC);
        this.var = var;
        this.incr = incr;
    }

    @Override
    public int getType() {
        // A fixed type tag lets callers switch on node kind.
        return IINC_INSN;
    }

    @Override
    public void accept(final MethodVisitor methodVisitor) {
        methodVisitor.visitIincInsn(var, incr);
        // Annotations are visited right after the instruction so they attach to it.
        acceptAnnotations(methodVisitor);
    }

    @Override
    public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
        // IINC refers to no labels, so the label map is unused; annotations are still copied onto
        // the new node.
        return new IincInsnNode(var, incr).cloneAnnotations(this);
    }
}
