/*
 * Checked exception raised by the rebel.xml lookup, generation, saving and removal code, with or
 * without an underlying cause.
 */
package com.talnolio.jrebel.ide.jdev.xml;

/**
 * Exception thrown whenever rebel.xml generation fails
 */
public class RebelXmlGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RebelXmlGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RebelXmlGenerationException(String message) {
        super(message);
    }
}
