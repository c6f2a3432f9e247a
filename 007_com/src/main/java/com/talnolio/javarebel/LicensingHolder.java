/*
 * Declares an empty package-private final class that has no members and no behavior.
 */
package com.talnolio.javarebel;

final class LicensingHolder {
}
