/*
 * Builds the JVM argument changes that install the reloading agent into a launched VM, remove it
 * again, or pass IDE environment and project paths. getInstallationArgs may first switch the
 * client settings to griffin mode for a Java 9 or later VM. It then asks the provider for the
 * default agent and picks one of three setups: griffin arguments, a bootstrap jar on the boot
 * classpath with noverify, or a plain javaagent. In every branch the removal set from
 * getUndoInstallationArgs is merged in last, and the progress monitor is marked done whatever the
 * outcome.
 */
package org.zeroturnaround.jrebel.client.args;

import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.notifications.MiscNotifications;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

import static org.zeroturnaround.jrebel.client.args.RebelArgs.*;

public class LaunchingArgs {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(LaunchingArgs.class);

    /**
     * Supplies the agent that every call uses; it is read again on each call rather than cached
     * here.
     */
    private final DefaultJRebelProvider provider;
    private final DefaultProjectPathsProvider projectsProvider;

    public LaunchingArgs(@NotNull final DefaultJRebelProvider provider, @NotNull final DefaultProjectPathsProvider projectsProvider) {
        this.provider = provider;
        this.projectsProvider = projectsProvider;
    }

    public LaunchingArgs(@NotNull final DefaultJRebelProvider provider) {
        // With this constructor getRebelProjectPathArgs always returns an empty change set,
        // because the project map is empty.
        this(provider, Collections::emptyMap);
    }

    public ArgChanges getInstallationArgs(@NotNull JavaVM vm, @NotNull ProgressMonitor monitor) throws Exception {
        // Runs before provider.getDefault() below, so the agent is fetched only after any switch
        // of the client settings.
        switchToGriffinIfRequired(vm);

        // Called outside the try block, so if it throws, monitor.done() is never reached.
        HttpProxyHolder.triggerAllSave();
        try {
            JRebel jrebel = provider.getDefault();

            RebelArgsBuilder args = new RebelArgsBuilder(jrebel);
            if (jrebel.isGriffin()) {
                args.merge(getGriffinArguments(vm, monitor, jrebel));
            } else if (vm.needsRebelBootstrap()) {
                args.bootClasspathWithAgentJar(jrebel.getBootstrapJarFile(vm, monitor));
                args.noverify();
            } else {
                args.javaagent();
            }
            // The removals are merged after the install additions, whichever of the three branches
            // was taken.
            args.merge(getUndoInstallationArgs());

            return args.getChanges();
        } finally {
            // Reached on success and on any exception, including a failed bootstrap lookup or
            // generation.
            monitor.done();
        }
    }

    private ArgChanges getGriffinArguments(@NotNull final JavaVM vm, @NotNull final ProgressMonitor monitor, JRebel jrebel) throws Exception {
        RebelArgsBuilder args = new RebelArgsBuilder(jrebel);

        final String osArch = getOsArchIfCanUseNativeAgent(jrebel, vm); // "amd64", "x86", null
        log.info("can use native agent: {}", osArch != null);
        // A non-null arch means the native agent is turned on and a library exists for that arch;
        // EnvironmentUtil.is64Bit turns it into the vm64bit flag that selects the library.
        if (osArch != null) {
            args.nativeAgent(EnvironmentUtil.is64Bit(osArch));
        } else {
            // Fallback path: the bootstrap's own arguments, which leave out the agent jar,
            // followed by a normal javaagent.
            args.bootClasspathWithoutAgentJar(jrebel.getBootstrapJarFile(vm, monitor));
            args.javaagent();
        }
        return args.getChanges();
    }

    /**
     * Returns null when the native agent is off, when no arch can be found, or when no native
     * library exists for it; otherwise it returns the arch from getJavaBitness, for example
     * "amd64".
     */
    @Nullable
    private String getOsArchIfCanUseNativeAgent(@NotNull JRebel jrebel, @NotNull JavaVM vm) {
        boolean usingNativeAgent = jrebel.useNativeAgent();
        log.debug("usingNativeAgent: {}, JavaVM: {}", usingNativeAgent, vm);
        if (usingNativeAgent) {
            final String osArch = getJavaBitness(vm);
            log.debug("osArch: {}", osArch);

            boolean hasForOs = false;
            if (osArch != null) {
                hasForOs = jrebel.hasNativeAgentFor(osArch);
            }

            log.debug("hasNativeAgentForOS: {}", hasForOs);

            if (hasForOs) {
                return osArch;
            }
        }
        return null;
    }

    //----------

    public ArgChanges getEnvironmentArgs() {
        // Adds the IDE name, product, version and plugin version from the client settings, plus
        // the absolute user home directory as the base path.
        ArgChanges changes = new ArgChanges();

        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();

        changes.add(rebelEnvIde(settings.getIdeName()));
        changes.add(rebelEnvIdeProduct(settings.getIdeProduct()));
        changes.add(rebelEnvIdeVersion(settings.getIdeVersion()));
        changes.add(rebelEnvIdePluginVersion(settings.getIdePluginVersion()));
        changes.add(rebelBasePath(JRebelConfiguration.getUserHomeDir().getAbsoluteFile()));

        return changes;
    }

    public ArgChanges getRebelProjectPathArgs() {
        ArgChanges changes = new ArgChanges();
        // Adds one projectPath argument for each map entry, built from the entry's key and file.
        for (Map.Entry<String, File> project : projectsProvider.getProjects().entrySet()) {
            changes.add(projectPath(project.getKey(), project.getValue()));
        }

        return changes;
    }

    //Returns the architecture of the JVM itself, which may differ from the OS.
    //A user configured bitness takes precedence.
    private String getJavaBitness(JavaVM vm) {
        // Any non-blank value containing "64" maps to "amd64", and any other non-blank value maps
        // to "x86"; for example "64bit" gives amd64 and "32" gives x86.
        String jvmBitness = RebelConf.getProperty("rebel.ide.jvm.bitness");
        if (StringUtils.isNotBlank(jvmBitness)) {
            log.info("Using user configured bitness: {}", jvmBitness);
            return jvmBitness.contains("64") ? "amd64" : "x86";
        }

        //"x86", "amd64", etc
        return (String) vm.getVersionProperties().get("os.arch");
    }

    //----------

    public ArgChanges getUndoInstallationArgs() {
        // Holds only removals: agent, native agent, patches, boot classpath, noverify, class
        // sharing, metadata path, config file, log file and notification URL.
        ArgChanges changes = new ArgChanges();

        // javaagent
        File dummyFile = new File(".");
        changes.remove(agent(dummyFile));
        changes.remove(nativeAgent(dummyFile));
        changes.remove(patches(dummyFile));

        // bootstrapping
        changes.remove(bootClasspath());
        changes.remove(NOVERIFY);

        // sharing classes
        changes.remove(SHARECLASSES_NONE);

        // workspace provisioning
        changes.remove(rebelMetadataPath(dummyFile));
        // The config and log file removals are built from the default configuration, which is read
        // on each call.
        JRebelConfiguration config = JRebelConfiguration.getDefault();
        changes.remove(configFile(config));
        changes.remove(logFile(config));
        changes.remove(notificationUrl(""));

        return changes;
    }

    private void switchToGriffinIfRequired(@NotNull JavaVM vm) {
        // Fires only when the default agent is not griffin and the VM is Java 9 or later; it
        // updates the settings, shows a notification and then updates the autoswitch preferences,
        // in that order.
        if (!provider.getDefault().isGriffin() && vm.isJava9OrLater()) {
            log.info("Will attempt to switch to embedded griffin agent as Legacy Agent does not support Java 9");
            JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
            MiscNotifications.showSwitchedToGriffinAgentBecauseOfJava9();
            PreferencesHelper.updateGriffinAutoswitchPrefs();
        }
    }

    /**
     * Each entry in the returned map becomes one project path argument.
     */
    public interface DefaultProjectPathsProvider {
        @NotNull
        Map<String, File> getProjects();
    }

    public interface DefaultJRebelProvider {
        @NotNull
        JRebel getDefault();
    }
}
