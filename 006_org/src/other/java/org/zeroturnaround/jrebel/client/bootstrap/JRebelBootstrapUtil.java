/*
 * Finds or builds the bootstrap jar for a given agent version and detailed JVM version.
 * getBootstrapPath looks the pair up in a BootstrapCache. On a miss, or on a hit whose file no
 * longer exists, it generates a new jar and stores its path under the same key. Generation runs
 * the target JVM's java executable on the agent jar in a child process, wrapped in a long-running
 * monitor subtask. Each generated file name is made unique with the current time in milliseconds.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class JRebelBootstrapUtil {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelBootstrapUtil.class);

    public static final String JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX = "_jrebel_bootstrap_";

    public static JRebelBootstrap getBootstrapPath(@NotNull JRebel jrebel, @NotNull JavaVM jvm, @NotNull ProgressMonitor monitor) throws Exception {
        monitor.subTask("Looking up JRebel bootstrap jar");

        BootstrapCache cache = new BootstrapCache(jrebel);
        String javaVersion = jvm.getDetailedVersion();
        // Both the implementation version and the detailed Java version are in the key, so a
        // change in either one gives a cache miss and a new jar.
        BootstrapKey key = new BootstrapKey(jrebel.getImplementationVersion(), javaVersion);
        if (cache.containsKey(key)) {
            log.info("JVM bootstrap cache contains cached bootstrap version");
            String bootstrapPath = cache.get(key);
            // A cached path whose file has been deleted is regenerated, and the entry for the same
            // key is overwritten.
            if (!new File(bootstrapPath).exists()) {
                bootstrapPath = generateBootstrap(jrebel, jvm, monitor);
                log.info("Generated JRebel bootstrap jar: " + bootstrapPath);
                cache.put(key, bootstrapPath);
            }
            return new JRebelBootstrap(bootstrapPath, jvm);
        } else {
            log.info("Bootstrap couldn't be found in cache");
            String bootstrapPath = generateBootstrap(jrebel, jvm, monitor);
            log.info("Generated JRebel bootstrap jar: " + bootstrapPath);
            cache.put(key, bootstrapPath);
            return new JRebelBootstrap(bootstrapPath, jvm);
        }
    }

    private static String generateBootstrap(JRebel jrebel, JavaVM jvm, ProgressMonitor monitor) throws Exception {
        File bootstrapDir = jrebel.getBootstrapCacheDir();
        // mkdirs also creates any missing parent directories; the child process writes the new jar
        // into this directory.
        if (!bootstrapDir.exists()) {
            log.info("Creating bootstrap cache : " + bootstrapDir.getAbsolutePath());
            bootstrapDir.mkdirs();
        }

        // Passes isGriffin to the three-argument overload and runs it inside the monitor's
        // long-running subtask; the cast expects that overload's String path back.
        return (String) monitor.syncExecLongRunningSubTask("Generating new JRebel bootstrap jar", subMonitor -> generateBootstrap(jrebel, jvm, jrebel.isGriffin()));
    }

    private static String getBootstrapPath(JRebel jrebel) {
        String bootstrapDir = jrebel.getBootstrapCacheDir().getAbsolutePath();
        // Gives a path of the form <cache dir>/_jrebel_bootstrap_12345.jar, where the number is
        // the current millisecond count.
        String uniqueFilename = getUniqueFilename();
        return bootstrapDir + File.separator + uniqueFilename;
    }

    private static String generateBootstrap(JRebel jrebel, JavaVM jvm, boolean griffin) throws Exception {
        log.info("Bootstrap generating [{}, jvm= {}, griffin={}]", jrebel.getVersionString(), jvm.getDetailedVersion(), griffin);

        List<String> args;
        String bootstrapPath = getBootstrapPath(jrebel);
        // In griffin mode the agent jar is both the -javaagent and the -jar main, and the output
        // path goes in rebel.griffin.bootstrap_path; otherwise the path is passed in a single
        // rebel.bootstrap property.
        if (griffin) {
            args = Arrays.asList(jvm.pathToJavaExe(),
                    "-Drebel.griffin.bootstrap_run=true",
                    "-Drebel.griffin.bootstrap_path=" + bootstrapPath,
                    "-javaagent:" + jrebel.getJarFile().getAbsolutePath(),
                    "-jar",
                    jrebel.getJarFile().getAbsolutePath());
        } else {
            args = Arrays.asList(jvm.pathToJavaExe(),
                    "-Drebel.bootstrap=" + bootstrapPath,
                    "-jar", jrebel.getJarFile().getAbsolutePath());
        }
        log.info("Bootstrap generation args: " + args);

        SafeExec.ExecResult result = new SafeExec("UTF-8").exec(args.toArray(new String[args.size()]));

        boolean generationSucceeded = false;
        // Only exit code 0 counts as success; the output and error streams are logged in both
        // cases.
        if (result.exitCode != 0) {
            log.error("Bootstrap generator exited with error code " + result.exitCode + ", output from command was:\n"
                    + result.output
                    + "\n\nError stream output was:\n" + result.errorOutput
            );
        } else {
            generationSucceeded = true;
            log.info("Bootstrap generator output was:\n" + result.output
                    + "\n\nError stream output was:\n" + result.errorOutput
            );
        }

        if (generationSucceeded) {
            return bootstrapPath;
        }

        // A non-zero exit ends here, so getBootstrapPath throws before it writes any cache entry.
        throw JRebelClientAdapter.getInstance().newException("Bootstrap generation failed!");
    }

    private static String getUniqueFilename() {
        return JREBEL_BOOTSTRAP_GENERATED_FILENAME_PREFIX + System.currentTimeMillis() + ".jar";
    }
}
