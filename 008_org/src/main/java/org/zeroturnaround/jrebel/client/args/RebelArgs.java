/*
 * Builds the JVM argument descriptors that JRebel launching adds to or removes from a command
 * line. It has two shared constants and static factories that wrap Arg helpers with fixed names
 * and separators, and, for the agent and classpath entries, value patterns. LaunchingArgs and
 * RebelArgsBuilder call the same factories both to install arguments and to build the matching
 * removals, so a name or pattern changed here changes both what is installed and what is undone.
 */
package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgOpaque;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * JRebel command line arguments info.
 */
@SuppressWarnings("unused")
public class RebelArgs {

    /** Returns "-noverify" that disables all bytecode verification. */
    public static final ArgOpaque NOVERIFY = Arg.simple("-noverify");

    /**
     * Returns -Xshareclasses:none (IBM-specific) that disables shared class cache.
     */
    public static final ArgTriple<String> SHARECLASSES_NONE = Arg.triple("-Xshareclasses", ":", "none")
            .withValuesMatching("none");

    /** rebel.properties file argument. */
    public static ArgTriple<String> configFile(final JRebelConfiguration config) {
        // The path comes from the given configuration, so getUndoInstallationArgs builds this from
        // the default configuration's file.
        return Arg.propertyWithPath("rebel.properties", config.getConfigurationFile());
    }

    /** JRebel javaagent argument with a jar path. */
    public static ArgTriple<String> agent(final File rebelJar) {
        // The pattern accepts a value such as /opt/x/jrebel.jar but not one ending in xrebel.jar,
        // which LaunchingArgs covers with its own javaagent pattern.
        return Arg.tripleWithPath("-javaagent", ":", rebelJar).withValuesMatching(".*jrebel\\.jar");
    }

    /** JRebel agentpath argument with a native library path (and additional arguments). */
    public static ArgTriple<Pair<String, String[]>> nativeAgent(final File rebelLib) {
        // The pattern accepts any value that names libjrebel or either Windows DLL anywhere in it,
        // for example /x/lib/libjrebel64.so.
        return Arg.agentWithPaths("-agentpath", ":", rebelLib).withValuesMatching(".*(libjrebel|jrebel32\\.dll|jrebel64\\.dll).*");
    }

    /** Bootclasspath prepend argument with the given jar paths. */
    public static ArgTriple<String[]> bootClasspath(final File... cp) {
        // Varargs allow a call with no files, as getUndoInstallationArgs makes; the pattern needs
        // jrebel followed later by bootstrap, for example /x/jrebel/bootstrap.jar.
        return Arg.tripleWithPaths("-Xbootclasspath/p", ":", cp).withValuesMatching(".*jrebel.*bootstrap.*");
    }

    /** Patches file argument. */
    public static IArgument patches(final File patches) {
        // The separator is empty, and the value pattern is the same one bootClasspath uses.
        return Arg.tripleWithPaths("@", "", patches).withValuesMatching(".*jrebel.*bootstrap.*");
    }

    /** -Drebel.notification.url=url argument. */
    public static ArgTriple<String> notificationUrl(final String url) {
        return Arg.property("rebel.notification.url", url);
    }

    /** Rebel log option argument from the configuration. */
    public static ArgTriple<String> rebelLog(final JRebelConfiguration config) {
        // The option is taken whole from config.rebelLog(), unlike rebelLogDebug, which always
        // sets rebel.log to true.
        return Arg.option(config.rebelLog());
    }

    /** -Drebel.log=true */
    public static ArgTriple<String> rebelLogDebug() {
        return Arg.property("rebel.log", "true");
    }

    /** Log file option argument from the configuration. */
    public static ArgTriple<String> logFile(final JRebelConfiguration config) {
        return Arg.optionWithPath(config.logFile());
    }

    /** -Drebel.workspace.path=path */
    public static ArgTriple<String> rebelWorkspacePath(final File path) {
        return Arg.propertyWithPath("rebel.workspace.path", path);
    }

    /** -Drebel.env.ide=$id */
    public static ArgTriple<String> rebelEnvIde(String id) {
        return Arg.property("rebel.env.ide", id);
    }

    /** -Drebel.env.ide.product=$product */
    public static ArgTriple<String> rebelEnvIdeProduct(String product) {
        return Arg.property("rebel.env.ide.product", product);
    }

    /** -Drebel.env.ide.version=$version */
    public static ArgTriple<String> rebelEnvIdeVersion(String version) {
        return Arg.property("rebel.env.ide.version", version);
    }

    /** -Drebel.env.ide.plugin.version=$version */
    public static ArgTriple<String> rebelEnvIdePluginVersion(String version) {
        return Arg.property("rebel.env.ide.plugin.version", version);
    }

    /** -Drebel.env.ide.plugin.build=$version */
    public static ArgTriple<String> rebelEnvIdePluginBuild(String version) {
        return Arg.property("rebel.env.ide.plugin.build", version);
    }

    /** -Drebel.metadata.path=path */
    public static ArgTriple<String> rebelMetadataPath(final File path) {
        return Arg.propertyWithPath("rebel.metadata.path", path);
    }

    /** -Drebel.base=path */
    public static ArgTriple<String> rebelBasePath(final File path) {
        return Arg.propertyWithPath("rebel.base", path);
    }

    /** -Drebel.projectpath.XXX=$pathToProjectXXXroot */
    public static ArgTriple<String> projectPath(final String projectId, final File projectRoot) {
        // The project id becomes part of the property name, so id app with root /w/app gives
        // rebel.projectpath.app set to that path; the properties are distinct only if the ids
        // differ.
        return Arg.propertyWithPath("rebel.projectpath." + projectId, projectRoot);
    }

}
