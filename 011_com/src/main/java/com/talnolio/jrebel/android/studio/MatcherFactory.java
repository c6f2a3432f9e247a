/*
 * Supplies the Matcher implementation: a SignatureMatcher that verifies activations with the given
 * Signer.
 */
package com.talnolio.jrebel.android.studio;

public class MatcherFactory {

    public static Matcher createMatcher(final Signer store) {
        return new SignatureMatcher(store);
    }
}
