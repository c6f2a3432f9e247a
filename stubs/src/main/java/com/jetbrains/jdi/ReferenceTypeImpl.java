/*
 * Stand-in for JetBrains' JDI (see JdkMirrors): a reference type.
 */
package com.jetbrains.jdi;

import com.sun.jdi.ReferenceType;

public abstract class ReferenceTypeImpl implements ReferenceType {
}
