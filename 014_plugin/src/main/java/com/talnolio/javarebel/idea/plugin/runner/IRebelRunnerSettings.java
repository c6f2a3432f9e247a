/*
 * Contract for the settings a JRebel launch reads: a logging flag, extra agent argument text,
 * whether to use the default bootstrap, and a custom bootstrap path.
 */
package com.talnolio.javarebel.idea.plugin.runner;

public interface IRebelRunnerSettings {
    boolean isLoggingEnabled();
    void setLoggingEnabled(boolean loggingEnabled);
    String getJrebelArgs();
    void setJrebelArgs(String jrebelArgs);
    boolean isUseBootstrapDefaults();
    void setUseBootstrapDefaults(boolean useBootstrapDefaults);
    String getBootstrapPath();
    void setBootstrapPath(String bootstrapPath);
}
