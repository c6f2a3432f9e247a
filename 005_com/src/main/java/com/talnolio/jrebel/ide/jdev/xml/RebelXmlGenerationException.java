package com.talnolio.jrebel.ide.jdev.xml;

/**
 * Exception thrown whenever rebel.xml generation fails
 */
public class RebelXmlGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RebelXmlGenerationException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public RebelXmlGenerationException(String string) {
        super(string);
    }
}
