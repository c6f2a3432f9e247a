/*
 * Collects agent-related JVM argument changes for one agent in a single ArgChanges instance. Each
 * fluent method adds one argument built by RebelArgs and returns the builder. merge folds in
 * changes built elsewhere. getChanges returns the live instance, so any call made after it still
 * changes the same object.
 */
package org.zeroturnaround.jrebel.client.args;

import java.io.File;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelNativeAgent;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrap;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RebelArgsBuilder {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelArgsBuilder.class);

    /**
     * The builder owns this instance; getChanges returns it directly, not a copy.
     */
    private final ArgChanges changes = new ArgChanges();
    private final JRebel rebel;

    public RebelArgsBuilder(@NotNull final JRebel rebel) {
        this.rebel = rebel;
    }

    @SuppressWarnings("UnusedReturnValue")
    public RebelArgsBuilder javaagent() {
        changes.add(RebelArgs.agent(rebel.getJarFile()));
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public RebelArgsBuilder nativeAgent(boolean vm64bit) {
        JRebelNativeAgent nativeAgent = rebel.getNativeAgent();
        Maybe<File> agentLib = nativeAgent.agentLibForCurrentOS(vm64bit);
        // Throws when no library exists for the current OS and the requested bitness, so callers
        // must check first, as LaunchingArgs does through hasNativeAgentFor.
        if (!agentLib.isDefined()) {
            throw new IllegalStateException("Trying to use native agent without native library present.");
        }
        changes.add(RebelArgs.nativeAgent(agentLib.get()));
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public RebelArgsBuilder bootClasspathWithAgentJar(JRebelBootstrap bootstrapJarPath) {
        // Puts both the bootstrap jar file and the agent jar on the boot classpath.
        changes.add(RebelArgs.bootClasspath(bootstrapJarPath.toFile(), rebel.getJarFile()));
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public RebelArgsBuilder bootClasspathWithoutAgentJar(JRebelBootstrap bootstrapJarPath) {
        // Adds the bootstrap object's own argument set instead, and does not append the agent jar.
        changes.add(bootstrapJarPath.getArguments());
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public RebelArgsBuilder noverify() {
        changes.add(RebelArgs.NOVERIFY);
        return this;
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public RebelArgsBuilder rebelWorkspacePath(File path) {
        changes.add(RebelArgs.rebelWorkspacePath(path));
        return this;
    }

    @SuppressWarnings({"UnusedReturnValue", "DeprecatedIsStillUsed"})
    @Deprecated
    public RebelArgsBuilder rebelMetadataPath(File path) {
        changes.add(RebelArgs.rebelMetadataPath(path));
        return this;
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public RebelArgsBuilder notificationUrl(String url) {
        changes.add(RebelArgs.notificationUrl(url));
        return this;
    }

    @Nullable
    /* package */ static String getHost(@Nullable String url) {
        if (url == null) return null;
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            log.error("Error parsing url " + url, e);
            return null;
        }
    }

    public void merge(ArgChanges otherChanges) {
        changes.merge(otherChanges);
    }

    public ArgChanges getChanges() {
        return changes;
    }
}
