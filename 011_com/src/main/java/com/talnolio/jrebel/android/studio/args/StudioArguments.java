/*
 * Declares the settings the plug-in reads for its service as abstract accessors, and
 * StudioArgumentsFactory fills them in through ArgumentsLoader by looking each one up by key. The
 * Integer settings can be null when absent, while the boolean ones cannot. The two list settings
 * are split on spaces. A copy with one changed value is made through toBuilder and Builder.
 */
package com.talnolio.jrebel.android.studio.args;

import com.talnolio.jrebel.android.studio.AutoValueStudioArgumentsAdapter;
import com.talnolio.jrebel.android.studio.IsolatedGradleBuildSettings;
import com.talnolio.jrebel.android.studio.Gson2;
import com.talnolio.jrebel.android.studio.TypeAdapter2;

import java.io.File;

import proguard.annotation.KeepClassMemberNames;

@KeepClassMemberNames
public abstract class StudioArguments implements IsolatedGradleBuildSettings {

    public abstract boolean test();

    public abstract boolean metrics();

    public abstract boolean logServiceGc();

    public abstract File jrebelDir();

    public abstract String serviceJavaMaxHeapSize();

    public abstract String headless();

    public abstract Integer debuggerPort();

    public abstract Integer forceAbBucket();

    public abstract boolean callItADay();

    /**
     * Extra Gradle arguments of the service, space separated.
     */
    @com.talnolio.jrebel.android.studio.ListDelimiter(' ')
    public abstract java.util.List<String> gradleArguments();

    /**
     * Package manager install options, space separated.
     */
    @com.talnolio.jrebel.android.studio.ListDelimiter(' ')
    public abstract java.util.List<String> pmInstallOptions();

    /**
     * Only the service heap size has a setter, so a copy made with toBuilder can change that value
     * alone before build.
     */
    public abstract static class Builder {

        public abstract Builder setServiceJavaMaxHeapSize(String serviceJavaMaxHeapSize);

        public abstract StudioArguments build();

    }

    /**
     * Construct {@link Builder} initialized with the current properties
     * from this {@link StudioArguments}.
     */
    public abstract Builder toBuilder();

    /**
     * Each call returns a new adapter from AutoValueStudioArgumentsAdapter, bound to the given
     * gson, so Gson2 can read and write this abstract type.
     */
    public static TypeAdapter2<StudioArguments> typeAdapter(Gson2 gson) {
        return new AutoValueStudioArgumentsAdapter.Adapter(gson);
    }

}
