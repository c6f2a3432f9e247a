/*
 * True when the java.version property starts with 21, for example 21.0.2.
 */
package com.talnolio.jdi.util;

public class DiEnvironmentUtil {

    public static final boolean JAVA_21 = System.getProperty("java.version") != null && System.getProperty("java.version").startsWith("21");
}
