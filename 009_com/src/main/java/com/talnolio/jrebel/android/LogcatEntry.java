package com.talnolio.jrebel.android;

/**
 * One parsed logcat line. Outside this class only tag, pid and message are read. toString joins
 * all five fields with commas.
 */
final class LogcatEntry {

	/**
	 * Entry timestamp.
	 */
	private String time;
	/**
	 * Entry priority: V, D, I, W, E, F, S.
	 */
	private char priority;
	/**
	 * Entry tag.
	 */
	public final String tag;
	/**
	 * Entry PID.
	 */
	public final int pid;
	/**
	 * Entry message.
	 */
	public final String message;

	public LogcatEntry(String time, char priority, String tag, int pid, String message) {
		this.time = time;
		this.priority = priority;
		this.tag = tag;
		this.pid = pid;
		this.message = message;
	}

	@Override
	public final String toString() {
		return time + ',' + priority + ',' + tag + ',' + pid + ',' + message;
	}
}
