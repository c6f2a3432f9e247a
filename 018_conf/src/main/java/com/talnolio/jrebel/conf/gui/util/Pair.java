/*
 * Holds two final values, created by the constructor or by of, which lets the compiler infer the
 * types.
 */
package com.talnolio.jrebel.conf.gui.util;

public class Pair<A, B> {

    public final A a;
    public final B b;

    public Pair(A first, B second) {
        this.a = first;
        this.b = second;
    }
    
    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<A, B>(first, second);
    }
}
