/*
 * Single-method source of the current project layout for callers.
 */
package com.talnolio.jrebel.android.util.layout;

public interface LayoutSupplier {

    ProjectLayout getProjectLayout();

}
