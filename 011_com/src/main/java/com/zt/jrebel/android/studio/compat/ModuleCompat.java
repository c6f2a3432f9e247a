package com.zt.jrebel.android.studio.compat;

import com.intellij.openapi.module.Module;

import java.io.File;

/**
 * Resolves a module's build folder as a File.
 */
public interface ModuleCompat {
    File getBuildFolder(Module module);
}
