/*
 * Converts key/value properties into a BuildConfig. parseSettings starts a fresh config with
 * defaults, reads experimental and projectRoot itself, then passes the rest to applyProperties;
 * loadPropertiesFile overlays a properties file onto an existing config. applyProperties removes
 * each key it recognises from the mutable map, so whatever remains afterwards is unknown: the file
 * path rejects leftovers, while parseSettings ignores them. applyDefaultLogLevel fills an unset
 * agent log level from the main one, so it belongs after every source has been applied.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.Exit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public final class SettingsLoader {

    private static final String[] removedPropertyNames = new String[] {
        "reloader",
        "newPidDetection",
    };

    /**
     * Text for the command-line help; it lists only a few of the properties that applyProperties
     * accepts.
     */
    public static String usage() {
        return "\nUsage java [<options>] -jar jr-android.jar\n" +

               "\n" +
               "Options:\n" +
               "  -DlayoutFile=<path>    - path to the JSON project layout file.\n" +
               "  -DprojectRoot=<path>   - path to the project root.\n" +
               "\n" +
               "  -Ddevice=usb           - directs commands to the only connected USB device.\n" +
               "  -Ddevice=emulator      - directs commands to the only running emulator.\n" +
               "  -Ddevice=<id>          - directs commands to the device or emulator with the given serial number or qualifier.\n" +
               "\n" +
               "  -Dactivity=<class>     - start the specified activity after installing app with JRebel for Android.\n" +
               "\n" +
               "  -DtriggerFile=<path>   - path to the file to poll. Has effect only for the trigger reloader.\n"
            ;
    }

    /**
     * The defaults are written before applyProperties, so any matching property overrides them.
     * Keys that are not consumed stay in the local map and are ignored.
     */
    public static BuildConfig parseSettings(Properties properties) {
        final BuildConfig result = new BuildConfig();
        final Map<String, String> entries = toStringMap(properties);

        // set default values
        result.logLevel = LogLevel.DEBUG;
        result.transferLogcat = true;
        result.device = DeviceTarget.DEFAULT;
        result.runParallel = true;
        result.enableDebuggerIntegration = true;
        result.attachDebugger = false;
        result.ideNotifyCrashes = false;

        // Reloading in test runs stays on unless enableReloading says otherwise.
        result.testConfig.enableReloading = true;

        // The set must exist before applyProperties runs, since applyRemovedProperties adds to it.
        result.removedProperties = new HashSet<>();
        result.useEmbeddedGradle = false;
        result.sendTimeline = true;
        result.value = ClassNameMapper.defaultSharding();

        result.enablePreparingRestarts = true;
        String experimental = entries.remove("experimental");
        // Left null when absent, so an unset value stays distinct from false.
        result.experimental = experimental != null ? Boolean.valueOf(experimental) : null;

        // projectRoot and experimental are read only here; in a properties file they stay
        // unconsumed, and loadPropertiesFile reports them as unknown.
        String projectRootValue = entries.remove("projectRoot");
        if (projectRootValue != null) {
            result.projectRoot = Paths.get(projectRootValue);
            if (!Files.isDirectory(result.projectRoot)) {
                throw new Exit("Could not find project root: " + result.projectRoot);
            }
        }
        applyProperties(entries, result);

        return result;
    }

    /**
     * Does nothing when the file does not exist. The result must come from parseSettings, because
     * removed properties are added to its set. An IOException becomes an IllegalStateException
     * naming the file.
     */
    public static void loadPropertiesFile(Path settingsFile, BuildConfig result) {
        if (Files.exists(settingsFile)) {
            Properties properties = new Properties();
            try (InputStream is = Files.newInputStream(settingsFile)) {
                properties.load(is);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + settingsFile);
            }
            Map<String, String> entries = toStringMap(properties);
            // The copy is taken before applyProperties consumes entries, so it keeps every value
            // read, sorted by key for logging.
            result.fileProperties = new TreeMap<>(entries);

            applyProperties(entries, result);

            if (entries.isEmpty()) {
                return;
            }
            // For example, a file holding logLevel=debug and foo=1 applies the log level and then
            // stops with Exit listing {foo=1}; the settings already applied to result remain.
            throw new Exit("Unknown properties: " + entries);
        }
    }

    /**
     * Each recognised key is removed from entries as it is read, and a present value overrides
     * whatever result already holds. Boolean values go through Boolean.valueOf, which gives true
     * only for "true" in any case, so transferLogcat=yes turns that setting off.
     */
    private static void applyProperties(Map<String, String> entries, final BuildConfig result) {
        String layoutFile = entries.remove("layoutFile");
        if (layoutFile != null) {
            result.layoutFile = Paths.get(layoutFile);
            // Layout and license files must already exist as regular files; a missing path stops
            // with Exit.
            if (!Files.isRegularFile(result.layoutFile)) {
                throw new Exit("Could not find layout file: " + result.layoutFile);
            }
        }

        String licenseFile = entries.remove("licenseFile");
        if (licenseFile != null) {
            result.licenseFile = Paths.get(licenseFile);
            if (!Files.isRegularFile(result.licenseFile)) {
                throw new Exit("Could not find license file: " + result.licenseFile);
            }
        }

        String triggerFile = entries.remove("triggerFile");
        if (triggerFile != null) {
            // Unlike layoutFile, these paths are not checked for existence.
            result.triggerFile = Paths.get(triggerFile);
        }

        String appDataDir = entries.remove("appDataDir");
        if (appDataDir != null) {
            result.appDataDir = Paths.get(appDataDir);
        }

        String logsDir = entries.remove("logsDir");
        if (logsDir != null) {
            result.logsDir = Paths.get(logsDir);
            // Directory paths are refused only when they name an existing file; a path that does
            // not exist yet is accepted.
            if (Files.isRegularFile(result.logsDir)) {
                throw new Exit("Directory expected instead of file: " + result.logsDir);
            }
        }

        String jrebelAndroidHomeDir = entries.remove("jrebelAndroidHomeDir");
        if (jrebelAndroidHomeDir != null) {
            result.jrebelAndroidHomeDir = Paths.get(jrebelAndroidHomeDir);
            if (Files.isRegularFile(result.jrebelAndroidHomeDir)) {
                throw new Exit("Directory expected instead of file: " + result.jrebelAndroidHomeDir);
            }
        }

        String device = entries.remove("device");
        if (device != null) {
            // usb and emulator match in any case. Anything else is a serial, so
            // device=emulator-5554 becomes a DeviceSerial rather than EMULATOR.
            if ("USB".equalsIgnoreCase(device)) {
                result.device = DeviceTarget.USB;
            } else if ("EMULATOR".equalsIgnoreCase(device)) {
                result.device = DeviceTarget.EMULATOR;
            } else {
                result.device = new DeviceTarget.DeviceSerial(device);
            }
        }

        String activity = entries.remove("activity");
        if (activity != null) {
            result.activity = activity;
        }

        String enableSharding = entries.remove("enableSharding");
        if (enableSharding != null) {
            // Overwrites the sharding value that parseSettings seeded from ClassNameMapper.
            result.value = Boolean.valueOf(enableSharding);
        }

        //
        // parse other settings
        //

        String logLevel = entries.remove("logLevel");
        if (logLevel != null) {
            try {
                // The value is upper-cased first, so logLevel=debug selects DEBUG; an unknown name
                // stops with Exit listing the allowed values.
                result.logLevel = LogLevel.valueOf(logLevel.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new Exit("Invalid log level " + logLevel + ", allowed values: " + Arrays.toString(LogLevel.values()));
            }
        }

        String transferLogcat = entries.remove("transferLogcat");
        if (transferLogcat != null) {
            result.transferLogcat = Boolean.valueOf(transferLogcat);
        }

        // These two flags can only be switched on: an absent or false value leaves the field as it
        // is, so keepWorkFiles=true from one source is not undone by keepWorkFiles=false in a
        // later file.
        boolean clearLogsOnStart = Boolean.valueOf(entries.remove("clearLogsOnStart"));
        if (clearLogsOnStart) {
            result.clearLogsOnStart = true;
        }

        boolean keepWorkFiles = Boolean.valueOf(entries.remove("keepWorkFiles"));
        if (keepWorkFiles) {
            result.keepWorkFiles = true;
        }

        String enableDebuggerIntegration = entries.remove("enableDebuggerIntegration");
        if (enableDebuggerIntegration != null) {
            result.enableDebuggerIntegration = Boolean.valueOf(enableDebuggerIntegration);
        }

        String traceInnerClasses = entries.remove("traceInnerClasses");
        if (traceInnerClasses != null) {
            result.traceInnerClasses = Boolean.valueOf(traceInnerClasses);
        }

        String enableMetrics = entries.remove("enableMetrics");
        if (enableMetrics != null) {
            result.enableMetrics = Boolean.valueOf(enableMetrics);
        }

        String runParallel = entries.remove("runParallel");
        if (runParallel != null) {
            result.runParallel = Boolean.valueOf(runParallel);
        }

        String classDump = entries.remove("classDump");
        if (classDump != null) {
            result.classDump = ClassNameMapper.parseClassDump(classDump);
        }

        // The key is ideAndServiceCommunicationPort, not the field name.
        String ideCommunicationPort = entries.remove("ideAndServiceCommunicationPort");
        if (ideCommunicationPort != null) {
            // Integer.valueOf throws NumberFormatException for a non-numeric port, and that
            // exception is not turned into Exit.
            result.ideCommunicationPort = Integer.valueOf(ideCommunicationPort);
        }

        String attachDebugger = entries.remove("attachDebugger");
        if (attachDebugger != null) {
            result.attachDebugger = Boolean.valueOf(attachDebugger);
        }

        String ideNotifyCrashes = entries.remove("ideNotifyCrashes");
        if (ideNotifyCrashes != null) {
            result.ideNotifyCrashes = Boolean.valueOf(ideNotifyCrashes);
        }

        String dexJavaMaxHeapSize = entries.remove("dexJavaMaxHeapSize");
        if (dexJavaMaxHeapSize != null) {
            result.dexJavaMaxHeapSize = dexJavaMaxHeapSize;
        }

        String enablePreparingRestarts = entries.remove("enablePreparingRestarts");
        if (enablePreparingRestarts != null) {
            result.enablePreparingRestarts = Boolean.valueOf(enablePreparingRestarts);
        }

        String enableSharding2 = entries.remove("enableSharding");
        if (enableSharding2 != null) {
            result.value = Boolean.valueOf(enableSharding2);
        }

        String useEmbeddedGradle = entries.remove("useEmbeddedGradle");
        if (useEmbeddedGradle != null) {
            result.useEmbeddedGradle = Boolean.valueOf(useEmbeddedGradle);
        }

        String applicationBuildVariant = entries.remove("applicationBuildVariant");
        if (applicationBuildVariant != null) {
            result.applicationBuildVariant = applicationBuildVariant;
        }

        String showTimeline = entries.remove("showTimeline");
        if (showTimeline != null) {
            result.showTimeline = Boolean.valueOf(showTimeline);
        }

        String sendTimeline = entries.remove("sendTimeline");
        if (sendTimeline != null) {
            result.sendTimeline = Boolean.valueOf(sendTimeline);
        }

        String enableAnonymousTimeline = entries.remove("enableAnonymousTimeline");
        if (enableAnonymousTimeline != null) {
            result.enableAnonymousTimeline = Boolean.valueOf(enableAnonymousTimeline);
        }

        String waitApplicationStartup = entries.remove("waitApplicationStartup");
        if (waitApplicationStartup != null) {
            result.waitApplicationStartup = Boolean.valueOf(waitApplicationStartup);
        }

        String moduleGradlePath = entries.remove("moduleGradlePath");
        if (moduleGradlePath != null) {
            result.moduleGradlePath = moduleGradlePath;
        }

        String metricsUrl = entries.remove("metricsUrl");
        if (metricsUrl != null) {
            result.metricsUrl = metricsUrl;
        }
        String timelineUrl = entries.remove("timelineUrl");
        if (timelineUrl != null) {
            result.timelineUrl = timelineUrl;
        }
        String serviceId = entries.remove("serviceId");
        if (serviceId != null) {
            result.serviceId = serviceId;
        }

        // test config

        TestConfig tc = result.testConfig;

        String testRunnerPort = entries.remove("testRunnerPort");
        if (testRunnerPort != null) {
            tc.testRunnerPort = Integer.valueOf(testRunnerPort);
        }

        String startActivity = entries.remove("startActivity");
        if (startActivity != null) {
            tc.startActivity = Boolean.valueOf(startActivity);
        }

        String enableReloading = entries.remove("enableReloading");
        if (enableReloading != null) {
            tc.enableReloading = Boolean.valueOf(enableReloading);
        }

        String testApk = entries.remove("testApk");
        // Test APK and JAR paths are stored without checking that they exist.
        if (testApk != null) {
            tc.testApk = Paths.get(testApk);
        }

        String testJar = entries.remove("testJar");
        if (testJar != null) {
            tc.testJar = Paths.get(testJar);
        }

        // these properties are accepted and ignored
        entries.remove("jrebel.dir");
        // Removing these keeps loadPropertiesFile from rejecting them as unknown.
        entries.remove("serviceJavaMaxHeapSize");

        // properties that are no longer supported are recorded for a warning
        applyRemovedProperties(entries, result);

        //
        // agent settings
        //

        {
            final AgentConfig agentConfig = result.agentConfig;
            final String enableAgentLogInConsole = entries.remove("enableAgentLogInConsole");
            if (enableAgentLogInConsole != null) {
                agentConfig.logInConsole = Boolean.valueOf(enableAgentLogInConsole);
            }

            final String agentLogLevel = entries.remove("agentLogLevel");
            if (agentLogLevel != null) {
                try {
                    // Unlike logLevel, the value is not upper-cased. An unrecognised name is only
                    // printed and leaves agentConfig.logLevel unchanged, so applyDefaultLogLevel
                    // may later copy the main log level into it.
                    agentConfig.logLevel = LogLevel.valueOf(agentLogLevel);
                } catch (Exception e) {
                    // Unknown log level
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Call after every source has been applied: an agent log level set by a property is kept, and
     * otherwise the main logLevel, DEBUG by default, is copied.
     */
    public static void applyDefaultLogLevel(BuildConfig settings) {
        if (settings.agentConfig.logLevel == null) {
            settings.agentConfig.logLevel = settings.logLevel;
        }
    }

    /**
     * Each removed name is taken out of entries so it never counts as unknown, and only a
     * non-empty value is recorded for the warning that Launcher logs. For example, reloader= is
     * dropped silently, while reloader=x is recorded.
     */
    private static void applyRemovedProperties(Map<String, String> entries, BuildConfig result) {
        for (String propertyName : removedPropertyNames) {
            String value = entries.remove(propertyName);
            if (value == null || value.length() <= 0) {
                continue;
            }
            result.removedProperties.add(propertyName);
        }
    }

    /**
     * Copies into a new HashMap that callers may consume freely without altering the Properties.
     * stringPropertyNames includes defaults and skips entries whose key or value is not a String.
     */
    private static Map<String, String> toStringMap(Properties properties) {
        Map<String, String> map = new HashMap<>();
        Set<String> propertyNames = properties.stringPropertyNames();
        for (String property : propertyNames) {
            map.put(property, properties.getProperty(property));
        }
        return map;
    }
}
