/*
 * Installs a custom JDI layer when the IDE application starts. initComponent registers a
 * Configuration that supplies the debugger library with the IDE identity, an exception log file, a
 * logger factory and event-handling switches. It then uses reflection to replace the JDK's shared
 * VirtualMachineManager with a JRWrapper wrapper. The debugger's file logger is created on the
 * first request made while enable.debugger.log is true, then kept in a static field and reused.
 */
package com.talnolio.jrebel.android.studio.debugger;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jrebel.android.studio.DebuggerBootstrap;
import com.talnolio.jrebel.android.studio.DistributionFactory;

import java.io.File;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JRebelIdeaDebuggerPlugin implements ApplicationComponent {
    private static final Logger LOG;

    public static final String LOG_FOLDER = "debugger";

    private static com.talnolio.jdi.util.log.LoggerFactory loggerFactory;

    static {
        // DebuggerBootstrap.init runs at class load, before LOG is obtained, so any setup it
        // performs precedes creation of the logger.
        DebuggerBootstrap.init();
        LOG = LoggerFactory.getLogger(JRebelIdeaDebuggerPlugin.class);
    }

    @Override
    public void initComponent() {
        // Each override computes its value when it is called, so the IDE version and the logs
        // directory are read at that moment rather than at registration.
        Configuration.setInstance(new Configuration() {

            @Override
            public long ideIdentificationAsCode() {
                return 288230376151711744L;
            }

            @Override
            public boolean asyncAttach() {
                return true;
            }

            @Override
            public String ideIdentification() {
                // Joins the IDE version name, its build number and the plug-in suffix, separated
                // by spaces.
                return ApplicationInfo.getInstance().getVersionName() + " " +
                    ApplicationInfo.getInstance().getBuild().asString() + " JRebel plugin";
            }

            @Override
            public File getFileToLogJDIExceptions() {
                // A new layout is built on each call. This file sits directly in the logs
                // directory, while the debugger log goes in its debugger subfolder.
                return new File(DistributionFactory.createLayout().getLogsDir(), "jdi.exception.log");
            }

            @Override
            public com.talnolio.jdi.util.log.LoggerFactory getLoggerFactory() {
                // Boolean.valueOf is true only for the text true in any letter case, so an unset
                // property falls back to the default factory.
                if (Boolean.valueOf(System.getProperty("enable.debugger.log"))) {
                    getLogger().info("Debugger logging is turned on.");
                    if (null == JRebelIdeaDebuggerPlugin.getLoggerFactory()) {
                        getLogger().info("Creating instance of FileLoggerFactory for debugger logging.");
                        File logFileDirectory = new File(DistributionFactory.createLayout().getLogsDir(), LOG_FOLDER);
                        // once logs has been created there should be directory, let's check it exists
                        if (!logFileDirectory.exists()) {
                            // If the folder cannot be created, the default factory is returned
                            // without caching anything, so the next call tries again.
                            if (!logFileDirectory.mkdirs()) {
                                getLogger().warn("Was unable to create directory to {}. Defaulting to not logging debugger actions.", logFileDirectory);
                                return super.getLoggerFactory();
                            }
                            getLogger().info("Created parent directory {} for debugger logs.", logFileDirectory);
                        }
                        // Once stored in the static field, the factory is reused, so the directory
                        // check and creation happen only on the first successful call.
                        JRebelIdeaDebuggerPlugin.setLoggerFactory(new FileLoggerFactory(new File(logFileDirectory, "jr-android-debugger.log")));
                    }
                    return JRebelIdeaDebuggerPlugin.getLoggerFactory();
                } else {
                    return super.getLoggerFactory();
                }
            }

            @Override
            public boolean pumpEvents() {
                return true;
            }

            @Override
            public boolean fakeMethodEntryEvents() {
                return true;
            }

        });
        try {
            // Calling the static virtualMachineManager method first ensures the JDK singleton
            // exists. The private static vmm field is then overwritten with the wrapped instance,
            // so later lookups get the wrapper.
            Class<?> cls = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");

            Object instance = cls.getDeclaredMethod("virtualMachineManager").invoke(null);

            Field field = cls.getDeclaredField("vmm");
            field.setAccessible(true);
            field.set(null, JRWrapper.wrapVirtualMachineManager(instance));
        } catch (Exception e) {
            // A failure here, such as the class being absent on the running JDK, is only printed.
            // The configuration above stays installed, and the manager stays unwrapped.
            e.printStackTrace();
        }
    }

    @Override
    public void disposeComponent() {

    }

    @Override
    public String getComponentName() {
        return "JRebelIdeaDebuggerPlugin";
    }

    static Logger getLogger() {
        return LOG;
    }

    static com.talnolio.jdi.util.log.LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    static com.talnolio.jdi.util.log.LoggerFactory setLoggerFactory(com.talnolio.jdi.util.log.LoggerFactory loggerFactory) {
        JRebelIdeaDebuggerPlugin.loggerFactory = loggerFactory;
        return loggerFactory;
    }
}
