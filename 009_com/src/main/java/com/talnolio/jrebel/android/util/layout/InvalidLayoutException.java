/*
 * Unchecked exception for a project layout in an invalid state.
 */
package com.talnolio.jrebel.android.util.layout;

public class InvalidLayoutException extends IllegalStateException {
    public InvalidLayoutException(String s) {
        super(s);
    }
}
