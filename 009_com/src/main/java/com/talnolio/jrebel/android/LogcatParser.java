/*
 * Splits logcat text in the time format into entries, skipping lines that start with "-"; any
 * other malformed line makes the whole parse fail.
 */
package com.talnolio.jrebel.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

final class LogcatParser {

	/**
	 *           month day  hour  minute sec  .mill
	 */
	private static final int TIMESTAMP_LENGTH = 5 + 1 + 8 + 1 + 3; // 18

	public static List<LogcatEntry> parse(String logcat) throws IOException {
		List<LogcatEntry> result = new ArrayList<LogcatEntry>();

		BufferedReader reader = new BufferedReader(new StringReader(logcat));
		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.startsWith("-")) {
				result.add(parseLine(line));
			}
		}

		return result;
	}

	/**
	 * The timestamp fills the first 18 characters, so the priority is at index 19 and the "/" at
	 * 20. The tag runs to "(", the PID sits inside the parentheses, and the message starts three
	 * characters after ")".
	 */
	private static LogcatEntry parseLine(String line) {
		try {
			String time = line.substring(0, TIMESTAMP_LENGTH);
			int index = TIMESTAMP_LENGTH + 1;
			char priority = line.charAt(index++);
			index++; // skip /
			int endTag = line.indexOf('(', index);
			String tag = line.substring(index, endTag).trim();
			int endPid = line.indexOf(')', index);
			int pid = Integer.parseInt(line.substring(endTag + 1, endPid).trim());
			String message = line.substring(endPid + 3); // ")" + ":" + " "
			return new LogcatEntry(time, priority, tag, pid, message);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse: " + line, e);
		}
	}
}
