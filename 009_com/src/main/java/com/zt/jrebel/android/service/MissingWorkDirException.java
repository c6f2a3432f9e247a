package com.zt.jrebel.android.service;

/**
 * When work dir for JRebel for Android doesn't exist anymore.
 */
public class MissingWorkDirException extends IllegalStateException {
}
