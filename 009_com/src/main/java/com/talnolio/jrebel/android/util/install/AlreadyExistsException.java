package com.talnolio.jrebel.android.util.install;

/** The package is already installed. */
public class AlreadyExistsException extends PackageManagerFailure { }
