package com.talnolio.jrebel.android.util.install;

/** AndroidManifest.xml is broken and could not be parsed. */
public class ManifestParseException extends PackageManagerFailure { }
