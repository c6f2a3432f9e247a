package com.talnolio.jrebel.android;

/**
 * Stands for the owner of the selectors a SelectorTable numbers: one resolver for the whole app, so selector
 * indices are shared by all classes.
 */
public class OwnerResolver {
}
