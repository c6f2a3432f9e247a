package com.talnolio.jrebel.android.util.install;

/** Device does not have enough free space for the app to be installed.*/
public class InsufficientStorageException extends PackageManagerFailure { }
