package com.talnolio.jrebel.android.studio;

import java.nio.file.Path;

import proguard.annotation.KeepClassMemberNames;

/**
 * Member names survive ProGuard processing unchanged. keepWorkFiles is primitive, while the path
 * and the processor override can be null.
 */
@KeepClassMemberNames
public abstract class RuntimeSettings {



   @EnumName
   public abstract LogcatLevel logcatLevel();


    /**
     * Whether to keep the temporary work files.
     */
   public abstract boolean keepWorkFiles();

    /**
     * Path to the aapt2 executable.
     */
    public abstract Path aapt2Executable();

    /**
     * Number of available processors to report instead of the real one.
     */
   public abstract Integer overrideAvailableProcessors();



   public static TypeAdapter2<RuntimeSettings> typeAdapter(Gson2 gson) {
        return new LogcatArgumentsImpl.LogcatArgumentsTypeAdapter(gson);
    }
}
