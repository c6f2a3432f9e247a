/*
 * Mutable public box for a Boolean that may also be null.
 */
package com.talnolio.jrebel.android;

/**
 * Boolean holder.
 */
public class BooleanHolder {
    public Boolean value;
}
