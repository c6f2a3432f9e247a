/*
 * Records debugger attachments in persistent preferences. When the statistics collector reports an
 * item under the attach key, the value is taken either as a code starting with "0x", which is
 * mapped to a client name by prefix, or as a client name, which is lowercased. Each attachment
 * then overwrites four entries: two "true" flags, the current time and the last client name.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Time;

public class DebuggerStatsListener implements StatisticsCollector.ItemAddedListener {
    private final static String IDETYPE_UNKNOWN    = "0x0";
    private final static String IDETYPE_NETBEANS   = "0x1";
    private final static String IDETYPE_ECLIPSE    = "0x2";
    private final static String IDETYPE_JDEVELOPER = "0x3";
    private final static String IDETYPE_IDEA       = "0x4";
    private final static String IDETYPE_VSCODE     = "0x5";
    private final static String IDETYPE_TEST       = "0xF";

    private static final String DEBUGGER_USED_EVER = "debugger.used-ever";
    private static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
    private static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
    private static final String DEBUGGER_USED_TODAY = "debugger.used-today";

    public static final String DEBUGGER_ATTACHED_KEY = "debugger_attached";
    public static final String DEBUGGER_STATS_KEY = "debugger";

    private final Preferences preferences;

    public DebuggerStatsListener(Preferences preferences) {
        this.preferences = preferences;
    }

    public void itemAdded(String key, String value) {
        // Items under any other key are ignored, so this listener writes preferences only for
        // attachments.
        if (key.equals(DEBUGGER_ATTACHED_KEY)) handleAttach(value);
    }

    private void handleAttach(String value) {
        // The lowercased form is kept only for values without the case-sensitive "0x" prefix;
        // coded values are replaced by the name from parseCode.
        String client = value.toLowerCase();
        if (value.startsWith("0x")) {
            client = parseCode(value);
        }

        preferences.put(DEBUGGER_USED_EVER, "true");
        preferences.put(DEBUGGER_USED_TODAY, "true");
        // Stored as decimal milliseconds from Time, not System, so whatever clock Time uses
        // applies here.
        preferences.put(DEBUGGER_LAST_CONNECTED_TIME, Long.toString(Time.currentTimeMillis()));
        preferences.put(DEBUGGER_LAST_CLIENT, client);
    }

    private String parseCode(String code) {
        // Matching is by prefix and in this order, so "0x2abc" gives "eclipse" and "0x1F" gives
        // "netbeans"; "0x0" and any unmatched code fall through to "unknown".
        if (code.startsWith(IDETYPE_NETBEANS)) {
            return "netbeans";
        } else if (code.startsWith(IDETYPE_ECLIPSE)) {
            return "eclipse";
        } else if (code.startsWith(IDETYPE_JDEVELOPER)) {
            return "jdeveloper";
        } else if (code.startsWith(IDETYPE_IDEA)) {
            return "intellij";
        } else if (code.startsWith(IDETYPE_VSCODE)) {
            return "vscode";
        } else if (code.startsWith(IDETYPE_TEST)) {
            return "test";
        } else {
            return "unknown";
        }
    }

    public String getType() {
        return DEBUGGER_STATS_KEY;
    }


}
