/*
 * Keeps only the most recent line: each line replaces output.result.
 */
package com.talnolio.jrebel.android;

public final class ResultLineProcessor extends LineProcessor {
	
	private final ProcessOutput2 output;

	public ResultLineProcessor(ProcessOutput2 output) {
		this.output = output;
	}

	@Override
	public final void processLine(String line) {
		output.result = line;
	}
	
}
