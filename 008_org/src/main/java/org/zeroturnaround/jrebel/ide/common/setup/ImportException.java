/*
 * Checked exception carrying only a message, thrown here when setup JSON fails to parse or breaks
 * a configuration rule.
 */
package org.zeroturnaround.jrebel.ide.common.setup;

public class ImportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImportException(String message) {
        super(message);
    }

}
