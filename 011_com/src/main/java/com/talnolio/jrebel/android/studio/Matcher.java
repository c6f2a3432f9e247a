/*
 * Declares a single check that accepts or rejects an Activation.
 */
package com.talnolio.jrebel.android.studio;

public interface Matcher {

    boolean matches(Activation activation);
}
