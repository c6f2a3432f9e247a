/*
 * Accumulates JRebel argument changes in one ArgChanges held for the builder's lifetime. Each
 * fluent method adds one RebelArgs entry and returns the builder for chaining. merge folds in
 * changes built elsewhere, and getChanges hands back the accumulated set. LaunchingArgs uses it by
 * choosing between nativeAgent and the bootstrap-plus-javaagent pair.
 */
package org.zeroturnaround.jrebel.client.args;

import java.io.File;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrap;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * A builder for JRebel arguments. Chooses one or another alternative and returns the whole set of arguments that should be changed.
 */
public class RebelArgsBuilder {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelArgsBuilder.class);

    /**
     * Shared by all calls on this builder; getChanges returns this same instance, so later calls
     * also alter a set already returned.
     */
    private final ArgChanges changes = new ArgChanges();
    private final JRebel rebel;

    public RebelArgsBuilder(@NotNull final JRebel rebel) {
        this.rebel = rebel;
    }

    /**
     * Adds the JRebel javaagent argument with the JRebel jar.
     */
    public RebelArgsBuilder javaagent() {
        changes.add(RebelArgs.agent(rebel.getJarFile()));
        return this;
    }

    public RebelArgsBuilder nativeAgent(File agentLib) {
        // Fails fast on a null or missing library rather than adding an entry for a file that does
        // not exist.
        if (agentLib == null || !agentLib.exists()) {
            throw new IllegalStateException("Trying to use native agent without native library present.");
        }
        changes.add(RebelArgs.nativeAgent(agentLib));
        return this;
    }

    public RebelArgsBuilder bootClasspathWithAgentJar(JRebelBootstrap bootstrapJarPath) {
        // Puts the bootstrap jar and the JRebel jar in one boot classpath entry, in that order.
        changes.add(RebelArgs.bootClasspath(bootstrapJarPath.toFile(), rebel.getJarFile()));
        return this;
    }

    public RebelArgsBuilder bootClasspathWithoutAgentJar(JRebelBootstrap bootstrapJarPath) {
        // Takes whatever arguments the bootstrap object supplies and leaves the agent jar to
        // javaagent.
        changes.add(bootstrapJarPath.getArguments());
        return this;
    }

    public RebelArgsBuilder noverify() {
        changes.add(RebelArgs.NOVERIFY);
        return this;
    }

    public RebelArgsBuilder rebelWorkspacePath(File path) {
        changes.add(RebelArgs.rebelWorkspacePath(path));
        return this;
    }

    @Deprecated
    public RebelArgsBuilder rebelMetadataPath(File path) {
        changes.add(RebelArgs.rebelMetadataPath(path));
        return this;
    }

    public RebelArgsBuilder notificationUrl(String url) {
        changes.add(RebelArgs.notificationUrl(url));
        return this;
    }

    @Nullable
    static String getHost(@Nullable final String url) {
        if (url == null) {
            return null;
        }

        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            log.error("Error parsing url " + url, e);
        }

        return null;
    }

    public void merge(ArgChanges otherChanges) {
        this.changes.merge(otherChanges);
    }

    /**
     * Returns Command line argument changes.
     *
     * @return ArgChanges
     */
    public ArgChanges getChanges() {
        return changes;
    }

}
