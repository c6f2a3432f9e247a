/*
 * Resolves WebLogic variables, chiefly JAVA_HOME, from two sources. The first is a generated
 * script that loads the domain's bin/setDomainEnv and prints the variable. The fallback is a key
 * in .product.properties inside the optional server directory. Script results, including empty
 * ones, go into a static cache shared by all instances, keyed by domain directory, extra
 * environment and variable name, so a repeated lookup skips the script. Each script run is limited
 * by a timeout read from RebelConf, 5 seconds by default.
 */
package org.zeroturnaround.common.server.weblogic;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.common.util.FileUtilsBackports;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 *
 * Class to resolve WebLogic var values
 *
 */
public class WLSVariables {
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(WLSVariables.class);

	/**
	 * Timeout for a shell script to invoke setDomainEnv.ttt and print the requested variable.
	 */
	private static final int SYSTEM_PROP_RESOLVE_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(RebelConf.getInteger("rebel.ide.resolve.wls.variables.timeout_seconds", 5));

	/**
	 * Static, so every instance and every domain share one cache.
	 */
	private static final SetDomainEnvCache setDomainEvalCache = new SetDomainEnvCache();

	private final Maybe<File> serverDir;
	private final File domainDir;
	private final File tmpDir;

	public WLSVariables(@NotNull Maybe<File> serverDir, @NotNull File domainDir, @NotNull File tmpDir) {
		log.debug("WLSVariables.WLSVariables() serverDir=" + (serverDir.isDefined()? serverDir.get() : "none") + " domainDir=" + domainDir + " tmpDir=" + tmpDir);
		this.serverDir = serverDir;
		this.domainDir = domainDir;
		this.tmpDir = tmpDir;
	}

	public Maybe<String> getJavaHome() {
		// The supplier means .product.properties is read only when the domain script yields none.
		return resolveVariableFromDomainEnv("JAVA_HOME")
		.orElse(() -> resolveVariableFromProductProperties("WLS_JAVA_HOME"));
	}

	public Maybe<String> getJavaHome(String vendor) {
		log.debug("WLSVariables.getJavaHome() vendor=" + vendor);

		// JAVA_VENDOR is set in the environment the script runs with. Because the map is part of
		// the cache key, each vendor value is cached separately.
		return resolveVariableFromDomainEnv("JAVA_HOME", Collections.singletonMap("JAVA_VENDOR", vendor))
		.orElse(() -> resolveVariableFromProductProperties("WLS_JAVA_HOME"));
	}

	/**
	 * Reads server/.product.properties file and return specified property if exists.
	 * @param name Property to read in .product.properties file
	 * @return value of the property or empty
	 */
	@NotNull
	public Maybe<String> resolveVariableFromProductProperties(String name) {
		// With no server directory there is no file to read, so none is returned at once.
		if (!serverDir.isDefined()) {
			return Maybe.none();
		}
		Properties productProps = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(new File(serverDir.get(), ".product.properties"));
			productProps.load(in);
			String value = productProps.getProperty(name);
			log.debug("WLSVariables.resolveVariableFromProductProperties name[" + name + "] value[" + value + "]");
			// getProperty returns null for an absent key, and that null becomes none.
			return (value != null) ? Maybe.some(value) : Maybe.<String>none();
		}
		catch (Exception e) {
			// Any failure, such as a missing file or a malformed escape, is logged and gives none.
			log.error(e);
			return Maybe.none();
		}
		finally {
			// closeQuietly accepts null, which covers the case where the file could not be opened.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Invokes setDomainEnv.ttt with no specific environment to resolve predefined weblogic variable.
	 * @param name Variable to read after invoking setDomainEnv.ttt
	 * @return value of the environment variable or empty
	 */
	@NotNull
	public Maybe<String> resolveVariableFromDomainEnv(@NotNull String name) {
		// An empty map equals any other empty map, so this overload shares cache entries with
		// callers who pass their own empty environment.
		return resolveVariableFromDomainEnv(name, Collections.emptyMap());
	}

	/**
	 * Invokes setDomainEnv.ttt with specified environment to resolve predefined weblogic variable.
	 * @param name Variable to read after invoking setDomainEnv.ttt
	 * @param env Environment variables, set up before script invocation.
	 * @return value of the environment variable or empty
	 */
	@NotNull
	public Maybe<String> resolveVariableFromDomainEnv(@NotNull String name, @NotNull Map<String, String> env) {
		try {
			// null means never cached. A cached none is non-null and is returned as is, so a
			// variable once found empty is not looked up again.
			Maybe<String> cachedResult = setDomainEvalCache.getCachedResult(domainDir, env, name);
			if (cachedResult != null) {
				log.debug("Using cached result {} for domain={}, env={}, property={}", new Object[]{cachedResult, domainDir, env, name});
				return cachedResult;
			}

			final boolean windows = EnvironmentUtil.isWindows();
			final String ext = windows ? ".cmd" : ".sh";
			final File resolverScript = makeResolverScript(name, windows);
			final String[] cmdArray = {
					resolverScript.getAbsolutePath(),
					new File(domainDir, "bin/setDomainEnv" + ext).getAbsolutePath()
			};
			// The timeout keeps a hanging setDomainEnv from blocking the caller past the
			// configured limit.
			SafeExec.ExecResult execResult = new SafeExec(null)
					.setTimeOutInMs(SYSTEM_PROP_RESOLVE_TIMEOUT_MS)
					.exec(env, cmdArray);
			// The whole output is used, not just its last line; this relies on the resolver script
			// discarding setDomainEnv's own output. For example, "  /opt/jdk\n" becomes
			// "/opt/jdk".
			String output = execResult.output.trim();
			log.debug("WLSVariables.resolveVariableFromDomainEnv: {} -> '{}'", name, output);
			// Empty output becomes none and is cached like a real value.
			Maybe<String> result = !output.isEmpty() ? Maybe.some(output) : Maybe.none();
			setDomainEvalCache.cacheResult(domainDir, env, name, result);
			return result;
		}
		catch (IOException e) {
			// This path caches nothing, so the next call runs the script again.
			log.error(e);
			return Maybe.none();
		}
	}

	/**
	 * Creates script to invoke setDomainEnv.ttt with various environment variables, printing specified environment variable as last output line.
	 */
	private File makeResolverScript(String name, boolean windows) throws IOException {
		final String ext = windows ? ".cmd" : ".sh";
		// setDomainEnv's stdout and stderr go to nul or /dev/null, so the echo is the only output.
		// On Windows, "echo(" prints an empty line rather than the echo status when the variable
		// is empty.
		final String command = windows ? "@call %1 > nul 2>&1\n@echo(%" + name + "%" : ". \"$1\" > /dev/null 2>&1; echo $" + name;
		File resolverScript = new File(tmpDir, "resolve_from_domainEnv_" + name + ext);
		FileUtils.writeStringToFile(resolverScript, command, Charset.defaultCharset());
		FileUtilsBackports.setExecutable(resolverScript);
		return resolverScript;
	}


	/**
	 * Cache for result of setDomainEnv.ttt.
	 */
	static class SetDomainEnvCache {
		/**
		 * Values are Maybe, and a stored none marks a lookup that produced no output.
		 */
		private final Map<Key, Maybe<String>> setDomainEvalCache = new HashMap<>();

		@Nullable
		Maybe<String> getCachedResult(@NotNull File domainDir, @NotNull Map<String, String> env, @NotNull String propertyName) {
			Key key = new Key(domainDir, env, propertyName);
			return setDomainEvalCache.get(key);
		}

		void cacheResult(@NotNull File domainDir, @NotNull Map<String, String> env, @NotNull String propertyName, @NotNull Maybe<String> result) {
			Key key = new Key(domainDir, env, propertyName);
			setDomainEvalCache.put(key, result);
		}

		/**
		 * Equality covers all three fields. The env map is compared by content, so separate maps
		 * with the same entries hit the same cache entry.
		 */
		private static class Key {
			private final File domainDir;
			private final Map<String, String> env;
			private final String propertyName;

			private Key(@NotNull File domainDir, @NotNull Map<String, String> env, @NotNull String propertyName) {
				this.domainDir = domainDir;
				this.env = env;
				this.propertyName = propertyName;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;

				Key key = (Key) o;

				if (!domainDir.equals(key.domainDir)) return false;
				if (!env.equals(key.env)) return false;

				return propertyName.equals(key.propertyName);
			}

			@Override
			public int hashCode() {
				// Combines the three field hashes with multiplier 31, matching the fields equals
				// compares, so equal keys hash alike.
				int result = domainDir.hashCode();
				result = 31 * result + env.hashCode();
				result = 31 * result + propertyName.hashCode();
				return result;
			}
		}
	}
}
