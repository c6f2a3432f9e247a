package com.talnolio.jrebel.android.util.install;

/** Package Manager could not be accessed. */
public class CouldNotAccessPackageManagerException extends PackageManagerError { }
