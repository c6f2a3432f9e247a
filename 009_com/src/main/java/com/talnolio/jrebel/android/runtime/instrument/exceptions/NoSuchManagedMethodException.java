/*
 * An unchecked exception that carries no message and has only the implicit no-argument
 * constructor.
 */
package com.talnolio.jrebel.android.runtime.instrument.exceptions;

public class NoSuchManagedMethodException extends RuntimeException {
}
