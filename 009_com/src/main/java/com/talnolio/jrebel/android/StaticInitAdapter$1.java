/*
 * A callback bound to one static initializer. It keeps that method's access flags, name and
 * descriptor and passes them, with the given visitor, to the owner's emitStaticInit.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

final class StaticInitAdapter$1 implements MethodVisitorCallback {
    private int access;
    private String name;
    private String desc;
    private StaticInitAdapter owner;

    StaticInitAdapter$1(
            StaticInitAdapter owner, int access, String name, String desc) {
        this.owner = owner;
        this.access = access;
        this.name = name;
        this.desc = desc;
    }

    @Override
    public final void visitWith(MethodVisitor mv) {
        owner.emitStaticInit(mv, access, name, desc);
    }
}
