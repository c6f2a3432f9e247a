/*
 * Checked FileNotFoundException subtype for a project artifact that is absent.
 */
package com.talnolio.jrebel.android.util.layout;

import java.io.FileNotFoundException;

public class ProjectArtifactMissingException extends FileNotFoundException {
    public ProjectArtifactMissingException(String s) {
        super(s);
    }
}
