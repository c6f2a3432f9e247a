/*
 * Delegates the build folder lookup to the Android plugin's Projects utility.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.util.Projects;
import com.intellij.openapi.module.Module;

import java.io.File;

public class ModuleCompat10 implements ModuleCompat {
    public File getBuildFolder(Module module) {
        return Projects.getBuildFolderPath(module);
    }
}
