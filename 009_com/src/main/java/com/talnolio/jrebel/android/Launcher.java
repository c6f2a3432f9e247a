/*
 * Turns parsed settings and a prepared service configuration into an AppLauncher. startup first
 * writes JVM arguments, system properties and file settings to the debug log, opens a "Create"
 * timeline task, and registers cleanup of work files unless they are to be kept. It then rates the
 * build's age from its package version, prints the banner, stops with Exit for an unusable build,
 * and reads and verifies the license. Finally it sets up the SDK and device session, closes the
 * timeline task and hands everything, including a fresh CompositeListener, to AppLauncher.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;
import com.zt.jrebel.android.license.LicenseException;
import com.zt.jrebel.android.service.Exit;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {
    private static final Logger log = LoggerFactory.getLogger(Launcher.class);

    public static AppLauncher startup(BuildConfig settings, AbstractService serviceConfig) {
        final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        final StringBuilder jvmParams = new StringBuilder();
        jvmParams.append("JVM Input args:\n");
        for (String arg : runtime.getInputArguments()) {
            jvmParams.append(arg).append('\n');
        }
        log.debug(jvmParams.toString());
        // The TreeMap sorts the properties by key, so the debug dump comes out in alphabetical
        // order.
        logMap("System properties:", new TreeMap(System.getProperties()));

        logConfiguration(settings);

        final Task initTask = serviceConfig.worker.addTask("Create");

        // The hook runs when the JVM shuts down, and it deletes the work directory and the cached
        // reload archives.
        if (!settings.keepWorkFiles) {
            Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownCleaner(serviceConfig.runtimeLayout)));
        }

        final Package p = Launcher.class.getPackage();
        String version = p.getSpecificationVersion();
        final String implementationVersion = p.getImplementationVersion();
        // When the package metadata has no specification version, the banner shows "unknown".
        if (version == null) {
            version = "unknown";
        }
        final ArtifactVersion artifactVersion = new ArtifactVersion(version, implementationVersion);
        boolean proceedWithLicenseCheck = true;
        String validityMessage = null;
        // With no build date the age check is skipped and proceedWithLicenseCheck stays true.
        if (artifactVersion.getBuildDate() != null) {
            // a build is usable from two days before its build date until two weeks after it
            final LocalDate buildDate = artifactVersion.getBuildDate().toLocalDate();
            final LocalDate validFrom = buildDate.minusDays(2);
            final LocalDate validUntil = buildDate.plusDays(14);
            final LocalDate today = LocalDate.now();
            // Both bounds count as valid because isBefore and isAfter are strict. For a build made
            // on the 10th, the 8th and the 24th are GOOD, the 7th is NOT_VALID_YET and the 25th is
            // OLD.
            final Validity validity = today.isBefore(validFrom) ? Validity.NOT_VALID_YET
                : today.isAfter(validUntil) ? Validity.OLD : Validity.GOOD;
            proceedWithLicenseCheck = validity.usable;
            switch (validity) {
                case NOT_VALID_YET:
                    validityMessage = "This is a version from future. It's not valid yet.";
                    break;
                case OLD:
                    validityMessage = "This is an old build. Please upgrade to a newer version.";
                    break;
                default:
                    break;
            }
        }
        Banner banner = new Banner(artifactVersion.version + " (" + artifactVersion.buildDate + ")", validityMessage);
        Banner.log.info("");
        Banner.log.info("#############################################################");
        Banner.log.info("");
        Banner.log.info(" JRebel for Android {}", banner.version);
        Banner.log.info(" (c) Copyright Acme Tools AS, Exampleland, Sample City.");
        Banner.log.info("");
        if (banner.message != null) {
            Banner.log.info(" {}", banner.message);
            Banner.log.info("");
        }
        Banner.log.info("#############################################################");
        Banner.log.info("");
        // Exit is thrown only after the banner and its validity message are logged, so the user
        // sees why the build was refused.
        if (!proceedWithLicenseCheck) {
            throw new Exit("License is not valid.");
        }

        ProjectPaths2 runtimeLayout = serviceConfig.runtimeLayout;
        log.info("Logs are kept in: {}\n", runtimeLayout.secondary);

        Path licenseFile = settings.licenseFile;
        // An explicit licenseFile setting wins; otherwise the descriptor's default location is
        // used.
        if (licenseFile == null) {
            licenseFile = serviceConfig.descriptor.defaultLicenseFile();
        }
        final License license = checkLicense(licenseFile, serviceConfig.descriptor.metricsFile());

        final ProjectLayout projectModel = serviceConfig.getProjectLayout();
        // Only the embedded Gradle service supplies a task runner; for any other service
        // AppLauncher receives null.
        GradleTaskRunner gradle = serviceConfig instanceof EmbeddedGradleService
            ? ((EmbeddedGradleService) serviceConfig).gradleTaskRunner : null;
        // Initialize environment

        final DeviceTarget target = settings.device;
        final AndroidSdk sdk = new AndroidSdk(projectModel.getSdkDir());
        final DeviceSpec spec = new DeviceSpec(sdk, target);
        final DeviceSession context = new DeviceSession(spec);
        // The Create task covers the time from settings logging through device session setup.
        initTask.finish();

        return new AppLauncher(
            serviceConfig.descriptor,
            serviceConfig.runtimeLayout,
            projectModel,
            context,
            settings,
            artifactVersion,
            new CompositeListener(),
            license,
            gradle,
            serviceConfig.timeline,
            serviceConfig.worker
        );
    }

    /**
     * Expects removedProperties to be non-null, as parseSettings creates it; fileProperties is
     * null when no properties file was loaded.
     */
    private static void logConfiguration(BuildConfig settings) {
        if (settings.fileProperties != null) {
            logMap("Properties read from file:", settings.fileProperties);
        }
        for (String propertyName : settings.removedProperties) {
            log.warn("Property '{}' has been removed and setting it in jrebel.properties has no effect.", propertyName);
        }
    }

    private static void logMap(String msg, Map<?, ?> vars) {
        // Checking the level first avoids building the string when debug output is off.
        // Objects.toString writes null keys or values as "null".
        if (!log.isDebugEnabled()) {
            return;
        }
        StringWriter sw = new StringWriter();
        sw.append(msg);
        for (Map.Entry<?, ?> entry : vars.entrySet()) {
            sw.append("\n");
            sw.append(Objects.toString(entry.getKey()));
            sw.append(": ");
            sw.append(Objects.toString(entry.getValue()));
        }
        log.debug(sw.getBuffer().toString());
    }

    /**
     * A missing file ends startup with Exit before any parsing. A LicenseException message is
     * shown as it is; any other failure is logged with its stack trace at debug level and reported
     * through toString, which adds the exception class name.
     */
    private static License checkLicense(final Path licenseFile, final Path metricsFile) {
        if (!Files.exists(licenseFile)) {
            throw new Exit("Missing license file " + licenseFile);
        }
        try {
            final LicenseContext licenseContext = new LicenseContext(new FileSource2(metricsFile.toFile()), new KeyProvider());
            final License license = LicenseReader.readLicense(Files.readAllBytes(licenseFile), licenseContext);
            LicenseChecks.verify(license, DateTime.now());
            return license;
        } catch (LicenseException e) {
            throw new Exit("License file error: " + e.getMessage());
        } catch (Exception e) {
            log.debug("Failed to check license:", e);
            throw new Exit("License file error: " + e.toString());
        }
    }
    
    /**
     * This is the body of the shutdown hook: it deletes the work directory and every archive that
     * ReloadWorkDirectory lists under the cache directory. deleteQuietly ignores files it cannot
     * remove, and any other exception is logged rather than thrown out of the hook.
     */
    static class ShutdownCleaner implements Runnable {
        private static final Logger log = LoggerFactory.getLogger(ShutdownCleaner.class);
        private final ProjectPaths2 workDir;
        
        public ShutdownCleaner(final ProjectPaths2 workDir) {
            this.workDir = workDir;
        }

        @Override
        public void run() {
            try {
                log.debug("Deleting {}", workDir.workDir());
                FileUtils.deleteQuietly(workDir.workDir().toFile());
                for (Path p : new ReloadWorkDirectory(workDir.cacheDir()).getArchives()) {
                    log.debug("Deleting {}", p);
                    FileUtils.deleteQuietly(p.toFile());
                }
            } catch (Exception e) {
                log.error("Failed:", e);
            }
        }
    }
}
