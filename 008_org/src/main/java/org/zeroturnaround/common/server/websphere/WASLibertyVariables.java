/*
 * Looks up JAVA_HOME for a WebSphere Liberty server by reading up to three KEY=VALUE environment
 * files under the server home and merging them into one map. getJavaHome calls readConfig, which
 * passes etc/server.env, then etc/default.env, then usr/servers/<serverName>/server.env through
 * readProperties and parseProperties. A key from a later file replaces the same key from an
 * earlier one, and the files are read again on every call.
 */
package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class WASLibertyVariables {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(WASLibertyVariables.class);
    private final File serverHome;
    private final String serverName;

    private WASLibertyVariables(File serverHome, String serverName) {
        this.serverHome = serverHome;
        this.serverName = serverName;
    }
    
    public static WASLibertyVariables fromServerConfig(File serverHome, String serverName) {
        return new WASLibertyVariables(serverHome, serverName);
    }

    public Maybe<String> getJavaHome() {
        Map<String, String> libertyConfig = readConfig();
        log.debug("webSphere liberty properties: {}", libertyConfig);
        // Empty Maybe when no file defines JAVA_HOME.
        return Maybe.nullable(libertyConfig.get("JAVA_HOME"));
    }

    private Map<String, String> readConfig() {
        // The order matters: putAll below lets each later file override earlier ones, so the
        // per-server file wins over both shared files.
        List<File> files = Arrays.asList(
            new File(serverHome, "etc/server.env"),
            new File(serverHome, "etc/default.env"),
            new File(serverHome, String.format("usr/servers/%s/server.env", serverName))
        );

        Map<String, String> properties = new LinkedHashMap<>();
        for (File file: files) {
            properties.putAll(readProperties(file));
        }
        return properties;
    }

    private Map<String, String> readProperties(File file) {
        // A missing file, like an unreadable one below, adds no entries instead of failing the
        // whole lookup.
        if (!file.exists()) {
            return Collections.emptyMap();
        }
        try {
            List<String> lines = FileUtils.readLines(file, "UTF-8");
            return parseProperties(lines);
        } catch (IOException e) {
            log.warn("Unable to read properties: {}", file, e);
            return Collections.emptyMap();
        }
    }

    private Map<String, String> parseProperties(List<String> lines) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line: lines) {
            line = line.trim();
            if (line.startsWith("#"))
                continue;

            // Limit 2 splits only on the first '=', so "JAVA_HOME = /opt/jdk=x" gives key
            // "JAVA_HOME" and value "/opt/jdk=x". Blank lines and lines without '=' yield one
            // element and are dropped, and a repeated key keeps its last value.
            String[] value = line.split("=", 2);
            if (value.length == 2) {
                map.put(value[0].trim(), value[1].trim());
            }
        }
        return map;
    }

}
