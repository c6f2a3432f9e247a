/*
 * Checks whether a path points at a usable JRebel agent jar and writes user-facing console errors
 * when it does not. A path counts as valid only when constructing JRebelJar on it throws nothing.
 * The String overload rejects null or blank input first, and validateJRebelPath only reports a
 * problem, never throws.
 */
package org.zeroturnaround.common.util;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.JRebelJar;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class AgentValidationUtil {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(AgentValidationUtil.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AgentValidationUtil.class);

    public static void validateJRebelPath(@Nullable String path) {
        if (!isValidJRebelPath(path)) {
            logMissingAgentError(path);
        }
    }

    public static void logMissingAgentError(@Nullable String path) {
        consoleLog.error("JRebel is unable to find jrebel.jar or file is invalid (location: {}).", path);
        consoleLog.error("Use JRebel Configuration > Advanced to specify the location of JRebel Agent (jrebel.jar).");
    }

    public static void logSwitchedToEmbedded() {
        consoleLog.error("Configured external jrebel.jar not found or invalid, falling back to embedded JRebel Agent.");
        consoleLog.error("Check your agent settings in JRebel Configuration > Advanced.");
    }

    public static boolean isValidJRebelPath(@Nullable String path) {
        // Null, "" and whitespace-only strings are rejected before any File is built.
        if (StringUtils.isBlank(path)) {
            return false;
        }
        return isValidJRebelPath(new File(path));
    }

    public static boolean isValidJRebelPath(@Nullable File path) {
        try {
            new JRebelJar(path);
            return true;
        } catch (IllegalArgumentException expected) {
            log.trace("Invalid agent path {}: {}", path, expected.getMessage());
        } catch (Exception e) {
            log.error("Unexpected error:", e);
        }
        return false;
    }

}
