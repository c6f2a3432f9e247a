/*
 * Holds one app's connection state: its package name, a device shell for logcat, the error monitor
 * and the agent client. As an AgentListener, start sets connected and records the PID from the
 * init message, and stop clears connected. awaitExit asks the error monitor for a pending report
 * and turns application-exit failures into exceptions that carry the VM status read from logcat.
 * shouldHandle decides which failures a caller may retry.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.InitResult;
import com.talnolio.jrebel.android.util.install.PackageManagerError;
import com.talnolio.jrebel.android.util.install.PackageManagerFailure;
import com.zt.jrebel.android.service.connection.error.AgentException;
import com.zt.jrebel.android.service.connection.error.ApplicationCloseException;
import com.zt.jrebel.android.service.connection.error.ApplicationExitException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an established connection with the Agent (Client + Errors).
 */
public class AgentConnection implements AgentListener {

	public static final Logger logger = LoggerFactory.getLogger(AgentConnection.class);

	/**
	 * Asks logcat for only the 40 most recent lines in the time format, which is the layout
	 * LogcatParser reads.
	 */
	private static final String[] LOGCAT_ARGS = {"logcat", "-t", "40", "-v", "time"};

	/** Application package name. */
	public final String packageName;

	private final AgentErrorMonitor errorMonitor;

	/** Application logcat. */
	public final LogcatReader app;

	final DeviceSession shell;

	/** Application PID. */
	public volatile int pid;
	/**
	 * True between start and stop.
	 */
	public volatile boolean connected;
	/** Client for talking to the Agent; null until initialized. */
	public volatile AgentClient agentClient;

	public AgentConnection(String packageName, AgentErrorMonitor errorMonitor, DeviceSession shell, LogcatReader app) {
		this.packageName = packageName;
		this.errorMonitor = errorMonitor;
		this.shell = shell;
		this.app = app;
	}

	@Override
	public final void start(InitResult message) {
		this.connected = true;
		this.pid = message.pid;
	}
	@Override
	public final void stop() {
		this.connected = false;
	}

	/**
	 * Returns the PID from checkError, or null when no report is waiting; the given throwable is
	 * only inspected and never returned. An exit error found by the check, or found as e's
	 * unwrapped cause, is rethrown with its VM status when logcat has one. Any other check failure
	 * propagates after e is logged, unless e wraps an AgentException.
	 */
	public Integer awaitExit(Throwable e) throws InterruptedException {
		Integer result;
		try {
			try {
				result = errorMonitor.checkError();
			} catch (ApplicationExitException exitException) {
				throw checkExitStatus(exitException);
			}
		} catch (Throwable failure) {
			// Agent exceptions are reported by the caller; anything else is only logged here.
			if (!(ExceptionMessages.unwrapExecutionException(e) instanceof AgentException)) {
				logger.debug("Suppressing failure:", e);
			}
			throw failure;
		}
		Throwable cause = ExceptionMessages.unwrapExecutionException(e);
		if (cause instanceof ApplicationExitException) {
			throw checkExitStatus((ApplicationExitException) cause);
		}
		return result;
	}

	/**
	 * Never throws: it scans recent logcat for the AndroidRuntime line of the process whose PID
	 * equals the exception's exitCode. On a match it returns a new exception naming the status;
	 * otherwise, or on any read or parse error, it returns the given exception.
	 */
	private ApplicationExitException checkExitStatus(ApplicationExitException e) {
		logger.debug("Checking exit status.");
		Integer status = null;
		try {
			int pid = e.exitCode;

			String logcat = readLogcat();

			String prefix = "VM exiting with result code ";
			for (LogcatEntry entry : LogcatParser.parse(logcat)) {
				if (entry.pid == pid && entry.tag.equals("AndroidRuntime") && entry.message.startsWith(prefix)) {
					// For a message "VM exiting with result code 3, ..." the text between the
					// prefix and the first comma gives status 3; a message without a comma makes
					// substring throw and falls to the catch below.
					int commaIndex = entry.message.indexOf(',', prefix.length());
					status = Integer.parseInt(entry.message.substring(prefix.length(), commaIndex));
					logger.debug("Found status: {}", status);
					break;
				}
			}
			if (status == null) {
				logger.debug("Could not find exit status from logcat:\n{}", logcat);
			}
		} catch (Exception exception) {
			logger.error("failed to find exit status", exception);
		}
		if (status != null) {
			return new ApplicationExitException("Application's VM exited, status: " + status, e.exitCode);
		} else {
			return e;
		}
	}

	public String ping() {
		try {
			// Reads the volatile field once so the null check and the call see the same client.
			AgentClient client = agentClient;
			if (client == null) return "uninitialized";
			String result = client.service().get("ping", null).readString();
			return "pong".equals(result) ? "success" : "Unexpected response: " + result;
		} catch (Exception e) {
			return e.toString();
		}
	}

	public String readLogcat() {
		return AdbRunner.execute(shell.command(LOGCAT_ARGS).readOutput(true)).getOutput().getString();
	}

	/**
	 * Checks if the connection's exception can be handled for retries.
	 */
	public static boolean shouldHandle(Throwable e) {
		boolean result =
			// An application closed by the user after a crash is not handled.
			(e instanceof AgentException && !(e instanceof ApplicationCloseException))
			|| e instanceof IOException
			|| e instanceof PackageManagerError
			|| e instanceof PackageManagerFailure
			|| e instanceof TimeoutException
		;
		logger.debug("Should handle {}: {}", e.getClass().getName(), result);
		return result;
	}
}
