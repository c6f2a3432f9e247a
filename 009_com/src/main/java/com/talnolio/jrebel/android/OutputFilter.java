/*
 * Removes the lines a subclass marks as noise from process output. filter deletes them through the
 * iterator of the list getLines returns and joins the rest with newlines, and filterNonEmpty turns
 * an empty result into null.
 */
package com.talnolio.jrebel.android;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.exec.ProcessOutput;

public abstract class OutputFilter {
	
	public final String filter(ProcessOutput processOutput) {
		List<String> lines = processOutput.getLines();
		for (Iterator<String> it = lines.iterator(); it.hasNext();) {
			String line = it.next();
			if (isNoise(line)) {
				it.remove();
			}
		}
		return StringUtils.join(lines, "\n");
	}

	public final String filterNonEmpty(ProcessOutput processOutput) {
		String output = filter(processOutput);
		return output.isEmpty() ? null : output;
	}
	
	protected abstract boolean isNoise(String line);

}
