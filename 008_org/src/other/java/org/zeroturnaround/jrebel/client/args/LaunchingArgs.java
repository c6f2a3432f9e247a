/*
 * Assembles the argument changes for launching a JVM with JRebel and XRebel. getInstallationArgs
 * pulls the product objects from the optional providers and merges the agent, class data sharing
 * and XRebel entries. It then merges the full removal set from getUndoInstallationArgs.
 * getEnvironmentArgs adds IDE identity properties from the client settings, and
 * getRebelProjectPathArgs turns the project provider's map into one property per project while
 * recording the project count in preferences; providers are called only when these methods run,
 * not at construction.
 */
package org.zeroturnaround.jrebel.client.args;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.XRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class LaunchingArgs {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(LaunchingArgs.class);

    /**
     * A null provider means getInstallationArgs skips the JRebel arguments; a null XRebel provider
     * below likewise skips XRebel.
     */
    @Nullable
    private final JRebelProvider jrebelProvider;
    @Nullable
    private final XRebelProvider xRebelProvider;
    @NotNull
    private final DefaultProjectPathsProvider projectsProvider;

    public LaunchingArgs(@Nullable final JRebelProvider jrebelProvider,
                         @Nullable final XRebelProvider xRebelProvider,
                         @NotNull final DefaultProjectPathsProvider projectsProvider) {
        this.jrebelProvider = jrebelProvider;
        this.xRebelProvider = xRebelProvider;
        this.projectsProvider = projectsProvider;
    }

    /**
     * Leaves XRebel out, so installation never adds the XRebel agent.
     */
    public LaunchingArgs(@NotNull final JRebelProvider jrebelProvider,
                         @NotNull final DefaultProjectPathsProvider projectsProvider) {
        this.jrebelProvider = jrebelProvider;
        this.xRebelProvider = null;
        this.projectsProvider = projectsProvider;
    }

    public LaunchingArgs(@NotNull final JRebelProvider jrebelProvider) {
        // Collections::emptyMap serves as the project provider, so getRebelProjectPathArgs adds no
        // properties and stores a count of 0.
        this(jrebelProvider, Collections::emptyMap);
    }

    public ArgChanges getInstallationArgs(@NotNull final JavaVM vm,
                                          @NotNull final ProgressMonitor monitor) throws Exception {
        // The monitor is marked done in the finally block even when a provider or an argument
        // lookup throws.
        try {
            final ArgChanges args = new ArgChanges();
            if (jrebelProvider != null) {
                final JRebel jrebel = jrebelProvider.get();
                // Each provider's get is called once per invocation, and the same JRebel instance
                // feeds both the agent arguments and the sharing arguments.
                args.merge(getJRebelArguments(vm, monitor, jrebel));
                args.merge(getCdsArguments(vm, monitor, jrebel));
            }
            if (xRebelProvider != null) {
                args.merge(getXRebelArguments(xRebelProvider.get()));
            }
            // The removal set is merged last, after all additions.
            args.merge(getUndoInstallationArgs());
            return args;
        } finally {
            monitor.done();
        }
    }

    private ArgChanges getCdsArguments(final JavaVM vm, final ProgressMonitor monitor, final JRebel jrebel) {
        final ArgChanges argChanges = new ArgChanges();
        // Disable Class Data Sharing on Java 9 and later
        if (vm.isJava9OrLater()) {
            // This is added for any Java 9 or later VM, whichever agent form was chosen; older VMs
            // get an empty change set.
            argChanges.add(Arg.triple("-Xshare", ":", "off"));
        }
        return argChanges;
    }

    /**
     * Returns arguments needed to run a JVM with JRebel.
     *
     * @param vm      virtual machine
     * @param monitor progress monitor
     * @return Argument changes
     * @throws Exception if something fails
     */
    private ArgChanges getJRebelArguments(@NotNull final JavaVM vm,
                                          @NotNull final ProgressMonitor monitor,
                                          @NotNull final JRebel jrebel) throws Exception {
        RebelArgsBuilder args = new RebelArgsBuilder(jrebel);
        File agentLib = jrebel.getNativeAgentForJava(vm);
        log.info("Found native agent: {}", agentLib);
        // A native library for this VM takes precedence; only without one does the bootstrap go on
        // the boot classpath together with the JRebel javaagent.
        if (agentLib != null) {
            args.nativeAgent(agentLib);
        } else {
            args.bootClasspathWithoutAgentJar(jrebel.getBootstrapJarFile(vm, monitor));
            args.javaagent();
        }

        return args.getChanges();
    }

    /**
     * Returns arguments needed to run a JVM with XRebel.
     *
     * @return Argument changes
     */
    private ArgChanges getXRebelArguments(@NotNull final XRebel xRebel) {
        final ArgChanges argChanges = new ArgChanges();
        // The pattern accepts values ending in xrebel.jar, which keeps this entry apart from the
        // JRebel agent, whose pattern needs jrebel.jar.
        argChanges.add(Arg.tripleWithPath("-javaagent", ":", xRebel.getJarFile())
                .withValuesMatching(".*xrebel\\.jar"));
        return argChanges;
    }

    public ArgChanges getEnvironmentArgs() {
        final ArgChanges changes = new ArgChanges();
        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        changes.add(RebelArgs.rebelEnvIde(settings.getIdeName()));
        changes.add(RebelArgs.rebelEnvIdeProduct(settings.getIdeProduct()));
        changes.add(RebelArgs.rebelEnvIdeVersion(settings.getIdeVersion()));
        changes.add(RebelArgs.rebelEnvIdePluginVersion(settings.getIdePluginVersion()));
        // Only the plugin build is checked for null and omitted when absent; the other four
        // settings are added as returned.
        String build = settings.getIdePluginBuild();
        if (build != null) {
            changes.add(RebelArgs.rebelEnvIdePluginBuild(build));
        }
        // Uses the absolute form of the directory that JRebelConfiguration.getUserHomeDir returns.
        changes.add(RebelArgs.rebelBasePath(JRebelConfiguration.getUserHomeDir().getAbsoluteFile()));
        return changes;
    }

    public ArgChanges getRebelProjectPathArgs() {
        final ArgChanges changes = new ArgChanges();

        final Map<String, File> projectsMapping = projectsProvider.getProjects();
        for (Map.Entry<String, File> project : projectsMapping.entrySet()) {
            changes.add(RebelArgs.projectPath(project.getKey(), project.getValue()));
        }
        // The number of mapped projects is stored in preferences on every call, 0 for an empty
        // map.
        PreferencesWrapper.getInstance().getPrefs()
                .putInt("ide.rebel-xml.project-path-variables", projectsMapping.size());
        return changes;
    }

    public ArgChanges getUndoInstallationArgs() {
        final ArgChanges changes = new ArgChanges();
        // Each removal is built from the same RebelArgs factories used to add arguments, so it
        // carries the same flag or property name and the same value pattern; new File(".") fills
        // the path parameters.
        File dummyFile = new File(".");
        changes.remove(RebelArgs.agent(dummyFile));
        changes.remove(RebelArgs.nativeAgent(dummyFile));
        changes.remove(RebelArgs.patches(dummyFile));
        changes.remove(RebelArgs.bootClasspath());
        changes.remove(RebelArgs.SHARECLASSES_NONE);
        changes.remove(RebelArgs.rebelMetadataPath(dummyFile));
        // The config file and log file removals use the default configuration, not any
        // configuration used during installation.
        JRebelConfiguration config = JRebelConfiguration.getDefault();
        changes.remove(RebelArgs.configFile(config));
        changes.remove(RebelArgs.logFile(config));
        changes.remove(RebelArgs.notificationUrl(""));
        return changes;
    }

    /**
     * Called lazily by getInstallationArgs and declared not to return null.
     */
    public interface JRebelProvider {
        @NotNull
        JRebel get();
    }

    public interface XRebelProvider {
        @NotNull
        XRebel get();
    }

    /**
     * Returns project ids mapped to their root directories, one rebel.projectpath property each.
     */
    public interface DefaultProjectPathsProvider {
        @NotNull
        Map<String, File> getProjects();
    }

}
