/*
 * Keeps a map from BootstrapKey to the path of a generated bootstrap jar, backed by a text file
 * named bootstrap-cache.map in the JRebel bootstrap cache directory. The constructor reads the
 * whole file once into memory. containsKey and get answer only from that in-memory copy, and each
 * put writes the full map back to disk. Read and write failures are logged and swallowed, so
 * callers get an empty or partial map rather than an exception.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Persistent "bootstrap cache".
 * <p>
 * For each distinct combination {JRebelVersion,
 * Java version} there will be exactly one bootstrap.jar, which is generated
 * once on first request. To be able to persistently store this information we
 * also use BOOTSTRAP_MAP_FILE file which contains a map of {JRebel version,
 * Java version} -> {cached bootstrap path}.
 */
public class BootstrapCache {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(BootstrapCache.class);

	private static final String BOOTSTRAP_MAP_FILE = "bootstrap-cache.map";

	private final JRebel jrebel;
	/**
	 * Each BootstrapCache instance holds its own map, read at construction, so entries saved later
	 * by another instance are not seen until a new one is made.
	 */
	private final Map<BootstrapKey, String> bootstrapMap;

	public BootstrapCache(JRebel jrebel) {
		this.jrebel = jrebel;
		bootstrapMap = load(jrebel);
	}

	public boolean containsKey(BootstrapKey key) {
		return bootstrapMap.containsKey(key);
	}

	public String get(BootstrapKey key) {
		return bootstrapMap.get(key);
	}

	/**
	 * Updates the map and then rewrites the whole file, so the entry outlasts the process. The
	 * write happens even when the same path was already stored.
	 */
	public void put(BootstrapKey key, String pathToBootstrap) {
		bootstrapMap.put(key, pathToBootstrap);
		save(jrebel, bootstrapMap);
	}

	private static Map<BootstrapKey, String> load(JRebel jrebel) {
		File bootstrapDir = jrebel.getBootstrapCacheDir();
		File bootstrapMapFile = new File(bootstrapDir, BOOTSTRAP_MAP_FILE);
		Map<BootstrapKey, String> bootstrapMap = new HashMap<BootstrapKey, String>();
		// A missing file is not an error; the cache simply starts empty.
		if (bootstrapMapFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(bootstrapMapFile)));
				String line;
				line = reader.readLine();
				while (line != null) {
					// Each line must split into at least three '='-separated fields: JRebel
					// version, Java version and path. A line with fewer fields throws
					// ArrayIndexOutOfBoundsException, which the catch below logs, and only the
					// entries read before it are kept.
					String[] split = line.split("=");
					String jrebelVersion = split[0];
					String javaVersion = split[1];
					String bootstrapPath = split[2];
					BootstrapKey bootstrapKey = new BootstrapKey(jrebelVersion, javaVersion);
					bootstrapMap.put(bootstrapKey, bootstrapPath);
					line = reader.readLine();
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}
		return bootstrapMap;
	}

	private static void save(JRebel jrebel, Map<BootstrapKey, String> bootstrapMap) {
		File bootstrapDir = jrebel.getBootstrapCacheDir();
		File bootstrapMapFile = new File(bootstrapDir, BOOTSTRAP_MAP_FILE);
		PrintWriter writer = null;
		try {
			// The directory is created on demand; if it still cannot be written, opening the
			// PrintWriter throws and the error is only logged.
			if (!bootstrapDir.exists()) {
				//noinspection ResultOfMethodCallIgnored
				bootstrapDir.mkdirs();
			}
			writer = new PrintWriter(bootstrapMapFile);
			for (Map.Entry<BootstrapKey, String> entry : bootstrapMap.entrySet()) {
				// The key is written through its toString, followed by '=' and the path; load
				// reads it back by splitting on '='.
				writer.println(entry.getKey() + "=" + entry.getValue());
			}
		} catch (Exception e) {
			log.error(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ignored) {}
			}
		}
	}

}
