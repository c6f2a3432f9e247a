/*
 * A callback that hands any method visitor to its owning adapter's emitCode, so the owner decides
 * what code is written.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

final class NJClosure implements MethodVisitorCallback {
    private BaseClassAdapter owner;

    NJClosure(BaseClassAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void visitWith(MethodVisitor mv) {
        owner.emitCode(mv);
    }
}
