/*
 * Rewrites the start of a constructor. When the proxy class's __jr_check__ returns an accessor,
 * the constructor passes its arguments and a placeholder with its cache index to the proxy's
 * selector constructor, then returns. When the result is null, control jumps past that call into
 * the constructor's original body.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;
import com.talnolio.jrebel.android.runtime.reload.runtime.JRConPlaceHolder;
import com.talnolio.jrebel.android.runtime.runtime.accessor.AccessorInterface;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class ConstructorProxyAdapter extends MethodAdapter {
    /**
     * This is the jump target at the start of the original body, taken when no accessor is
     * present.
     */
    private final Label endLabel = new Label();

    private final ConstructorCacheEntry entry;

    private final RuntimeOptions context;

    ConstructorProxyAdapter(MethodVisitor mv, ConstructorCacheEntry entry, RuntimeOptions context) {
        super(mv);
        this.entry = entry;
        this.context = context;
    }

    @Override
    public final void visitCode() {
        super.visitCode();
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, entry.getProxyClassName(), "__jr_check__",
                "()" + Type.getDescriptor(AccessorInterface.class), false);
        mv.visitJumpInsn(Opcodes.IFNULL, endLabel); // without an accessor, run the original body

        // The selector call's operands are pushed in order: this, the arguments as built by
        // boxArguments, then a new JRConPlaceHolder.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        LambdaBytecodeUtils.boxArguments(mv, Type.getArgumentTypes(entry.getConDesc()), false);
        mv.visitTypeInsn(Opcodes.NEW, Type.getInternalName(JRConPlaceHolder.class));
        mv.visitInsn(Opcodes.DUP);
        // The placeholder carries this constructor's cache index, which the generated selector
        // switches on to pick a branch.
        LambdaBytecodeUtils.pushInt(mv, context.getConstructorCache().indexOf(entry));
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, Type.getInternalName(JRConPlaceHolder.class), "<init>", "(I)V",
                false);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, entry.getProxyClassName(), "<init>",
                Constants.CONSTRUCTOR_SELECTOR_METHOD_DESC, false);

        // Returning here skips the original body; endLabel is placed right after, so the body's
        // own instructions follow it.
        mv.visitInsn(Opcodes.RETURN);
        mv.visitLabel(endLabel);
    }
}
