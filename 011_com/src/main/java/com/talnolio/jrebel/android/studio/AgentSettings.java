/*
 * Declares agent options as abstract accessors, from console logging and log level to a dex2oat
 * thread count, and supplies a Gson2 type adapter for them; ProGuard keeps the member names.
 */
package com.talnolio.jrebel.android.studio;

import proguard.annotation.KeepClassMemberNames;

@KeepClassMemberNames
public abstract class AgentSettings {

    /**
     * Whether to show the agent log in the console.
     */
    public abstract boolean enableAgentLogInConsole();


    /**
     * Agent log level.
     */
    @EnumName
    public abstract LogLevel agentLogLevel();

    public abstract boolean testAttachingRemoteDebugger();

    public abstract boolean enableFilterOnDevice();

    public abstract boolean debugCompanionApp();



    public abstract boolean verifyOptimizeMode();

    public abstract boolean logDexClasses();

    public abstract boolean disableObjectAnimatorReloadSupport();

    /**
     * Number of threads for dex2oat.
     */
    public abstract Integer noOfDex2oatThreads();

    /**
     * Returns a new PublicAgentArgumentsTypeAdapter bound to the given Gson2 on every call.
     */
    public static TypeAdapter2<AgentSettings> typeAdapter(Gson2 gson) {
        return new PublicAgentArgumentsImpl.PublicAgentArgumentsTypeAdapter(gson);
    }

}
