package com.talnolio.jrebel.android.util.install;

/** The target OS version is older than the minSdkVersion in the app. */
public class OlderSdkException extends PackageManagerFailure { }
