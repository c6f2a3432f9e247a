/*
 * Line filters for process output: the default filter drops lines starting with "WARNING:", and
 * decorationFilter drops lines that both start and end with an asterisk.
 */
package com.talnolio.jrebel.android;

import org.zeroturnaround.exec.ProcessOutput;

public final class AdbOutputFilters {
	
	private static OutputFilter warningFilter = new OutputFilter() {
		@Override
		protected boolean isNoise(String line) {
			return line.startsWith("WARNING:");
		}
	};

	public static final OutputFilter decorationFilter = new OutputFilter() {
		@Override
		protected boolean isNoise(String line) {
			return line.startsWith("*") && line.endsWith("*");
		}
	};

	public static String filter(ProcessOutput processOutput) {
		return warningFilter.filter(processOutput);
	}
}
