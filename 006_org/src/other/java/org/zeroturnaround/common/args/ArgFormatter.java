/*
 * Renders argument values and file paths in one of three fixed styles: unchanged, quoted, or with
 * Windows short names. The private constructor limits instances to the three constants.
 */
package org.zeroturnaround.common.args;

import org.zeroturnaround.common.util.ShortFilenameUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class ArgFormatter {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(ArgFormatter.class);

	public static final ArgFormatter ID = new ArgFormatter(false, false);
	public static final ArgFormatter QUOTED = new ArgFormatter(false, true);
	public static final ArgFormatter SHORT_FILE_NAMES = new ArgFormatter(true, false);

	private final boolean useWindowsShortNames;
	private final boolean useQuotes;

	private ArgFormatter(boolean useWindowsShortNames, boolean useQuotes) {
		this.useWindowsShortNames = useWindowsShortNames;
		this.useQuotes = useQuotes;
	}

	public String formatValue(String val) {
		// Values without a space are returned unchanged even in quoting mode; a b becomes "a b",
		// and any embedded double quote is escaped as a backslash followed by the quote.
		if (!useQuotes || !val.contains(" ")) {
			return val;
		}
		String surroundedWithQuotes = '"' + val.replace("\"", "\\\"") + '"';
		log.debug("ArgFormatter.formatValue: [" + val + "] -> [" + surroundedWithQuotes + "]");
		return surroundedWithQuotes;
	}

	public String formatPath(String filePath) {
		// Short-name mode takes precedence, so no quotes are added in this mode.
		if (useWindowsShortNames) {
			return ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(filePath);
		}
		if (useQuotes) {
			String p = filePath;
			// Trailing backslashes are stripped before quoting, because on Windows a backslash
			// before the closing quote would escape it; C:\a b\ becomes "C:\a b". Unlike
			// formatValue, paths are quoted even without spaces.
			while (p != null && p.endsWith("\\")) {
				p = p.substring(0, p.length() - 1);
			}
			String surroundedWithQuotes = '"' + p + '"';
			log.debug("ArgFormatter.formatPath w quotes: [" + filePath + "] -> [" + surroundedWithQuotes + "]");
			return surroundedWithQuotes;
		}
		return filePath;
	}

	@Override
	public String toString() {
		return "ArgFormatter (useWindowsShortNames=" + this.useWindowsShortNames + ",useQuotes=" + this.useQuotes + ')';
	}
}
