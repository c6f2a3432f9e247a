package com.talnolio.jrebel.android.runtime.reload.runtime.config;

public class RebelAgentConfiguration {
    public static boolean traceInnerClasses() {
        return false;
    }

    public static boolean isThisRenameAllowed() {
        return true;
    }

    public static boolean classModiferChangeAllowed() {
        return true;
    }
}
