/*
 * Polls the device for the agent's error report of the process named by processName, parses the
 * JSON, and turns each new report into a thrown exception or a returned PID. Reports are told
 * apart by creationTime, so a report already seen is answered with its PID alone, without logging
 * or throwing again. check and checkError do the same work.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.AgentErrorInfo;
import com.zt.jrebel.android.license.limit.LicenseLimitationException;
import com.zt.jrebel.android.service.connection.error.AgentCrashException;
import com.zt.jrebel.android.service.connection.error.AgentVerifyException;
import com.zt.jrebel.android.service.connection.error.ApplicationCloseException;
import com.zt.jrebel.android.service.connection.error.ApplicationCrashException;
import com.zt.jrebel.android.service.connection.error.ApplicationExitException;
import com.zt.jrebel.android.service.logger.agent.AgentErrorLogger;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentErrorMonitor {

	public static final Logger logger = LoggerFactory.getLogger(AgentErrorMonitor.class);

	private final DeviceSession shell;

	private final Listener errorListener;
	/**
	 * Set through setErrorReportPath; while it is null, checkError does nothing and returns null.
	 */
	public volatile String processName;


	/**
	 * Creation time of the last report handled; it starts at 0, so a report with creationTime 0
	 * counts as already seen.
	 */
	private volatile long lastCreationTime;

	public AgentErrorMonitor(DeviceSession shell, Listener errorListener) {
		this.shell = shell;
		this.errorListener = errorListener;
	}

	public final void setErrorReportPath(String errorReportPath) {
		this.processName = errorReportPath;
	}

	public final void check() throws InterruptedException {
		checkError();
	}

	/**
	 * Makes up to three attempts with a 50 ms pause between them and rethrows the third failure; a
	 * null fetch result means no report and is returned at once. An interrupt during the pause
	 * ends the loop with InterruptedException.
	 */
	private AgentErrorInfo fetchErrorInfo() throws InterruptedException {
		for (int i = 0; ; i++) {
			try {
				String json = ErrorReportFetcher.fetch(shell, processName);
				if (json == null) return null;
				return JsonMapper.gson().fromJson(json, AgentErrorInfo.class);
			} catch (Exception e) {
				// Give up after the third failed attempt.
				if (i == 2) throw e;
				if (e instanceof InterruptedException) {
					logger.debug("Getting error report from the device failed: {}", e.toString());
				} else {
					logger.debug("Getting error report from the device failed", e);
				}
				// Short pause before retrying.
				Thread.sleep(50);
			}
		}
	}

	public final Integer checkError() throws InterruptedException {
		if (processName == null) return null;
		AgentErrorInfo info = fetchErrorInfo();
		if (info == null) return null;

		// A repeated report returns its PID without throwing, so a caller that polls again does
		// not see the same crash twice.
		if (lastCreationTime == info.creationTime) {
			logger.debug("Same error.");
			return info.pid;
		}

		lastCreationTime = info.creationTime;

		logger.debug("Found PID: {}", info.pid);

		// Agent log lines are logged separately from the stacktrace.
		if (info.agentLog != null) for (String line : info.agentLog.split("\n")) {
			AgentErrorLogger.logError(line);
		}

		// A report with no type only records the PID.
		if (info.type == null) return info.pid;
		switch (info.type) {
			case APPLICATION_CRASH:
				errorListener.onWarning(info.stacktrace);
				throw new ApplicationCrashException("Application has stopped unexpectedly: " + info.stacktrace);
			case APPLICATION_CLOSE:
				throw new ApplicationCloseException("User closed the application after a crash.");
			case APPLICATION_EXIT:
				throw new ApplicationExitException("Application's VM exited.", info.pid);
			case VERIFY_ERROR:
				throw new AgentVerifyException(info.stacktrace, findVerifyClassName(info.stacktrace));
			case DEBUGGER_REJECTED:
				throwDebuggerDetected(); // Only with JR4A individual.
				// Not reached in practice, since throwDebuggerDetected always throws.
				break;
			case AGENT_CRASH:
				throw new AgentCrashException("Agent has stopped unexpectedly: " + info.stacktrace);
			default:
				break;
		}
		// Reached for any type the switch does not map to an exception.
		throw new IllegalStateException("Unknown error type " + info.type + ": " + info.stacktrace);
	}

	/**
	 * Returns the token after "java.lang.VerifyError:", so "java.lang.VerifyError: a.B" gives
	 * "a.B"; with no such token it throws IllegalArgumentException.
	 */
	private static String findVerifyClassName(String stacktrace) {
		for (StringTokenizer tokenizer = new StringTokenizer(stacktrace); tokenizer.hasMoreTokens();) {
			String token = tokenizer.nextToken();
			if (token.equals("java.lang.VerifyError:") && tokenizer.hasMoreTokens()) return tokenizer.nextToken();
		}
		throw new IllegalArgumentException("Could not find class name from the stacktrace: " + stacktrace);
	}

	public static void throwDebuggerDetected() {
		throw new LicenseLimitationException("Debugger detected.", "Debugger is not available with JRebel for Android individual license.");
	}
}
