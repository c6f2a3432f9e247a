/*
 * Places the build folder in a "build" directory beside the module file. For example,
 * /w/app/app.iml gives /w/app/build. The directory's existence is not checked.
 */
package com.zt.jrebel.android.studio.compat;

import com.intellij.openapi.module.Module;

import java.io.File;

public class ModuleCompat15Rc1 implements ModuleCompat {
    public File getBuildFolder(Module module) {
        File file = new File(module.getModuleFilePath());
        File parent = file.getParentFile();
        return new File(parent, "build");
    }
}
