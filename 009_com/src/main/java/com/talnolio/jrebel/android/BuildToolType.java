package com.talnolio.jrebel.android;

/**
 * The build tool of an Android project, told by the files in its root.
 */
public enum BuildToolType {
    GRADLE,
    ANT,
    ECLIPSE_ADT
}
