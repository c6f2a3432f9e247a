package com.talnolio.jrebel.android.util.install;

/** Could not remove the application. */
public class UninstallFailedException extends PackageManagerFailure { }
