/*
 * Runs an ADB process through ProcessExecutor and turns its failures into the Adb exception types.
 * executeWithRetry wraps the run in RetryingCallable and sorts process-start failures by error
 * code. execute then maps I/O errors, timeouts and bad exit values. For a bad exit it strips
 * star-framed decoration lines and reads the text after "error: " to choose between
 * device-not-found, more-than-one-device and a generic AdbException.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.ExpectedServiceException;
import com.talnolio.jrebel.android.util.adb.AdbBrokenPipeException;
import com.talnolio.jrebel.android.util.adb.AdbException;
import com.talnolio.jrebel.android.util.adb.AdbIoException;
import com.talnolio.jrebel.android.util.adb.AdbTimeoutException;
import com.talnolio.jrebel.android.util.adb.DeviceNotFoundException;
import com.talnolio.jrebel.android.util.adb.MoreThanOneDeviceException;
import com.talnolio.jrebel.android.util.retry.RetryException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessInitException;
import org.zeroturnaround.exec.ProcessResult;

public class AdbRunner {

	private static final Logger LOG = LoggerFactory.getLogger(AdbRunner.class);

	/**
	 * SneakyThrows lets InterruptedException and the rethrown original exception pass without a
	 * throws clause.
	 */
	@SneakyThrows
	public static ProcessResult execute(ProcessExecutor executor) {
		try {
			return executeWithRetry(executor);
		} catch (IOException e) {
			throw new AdbIoException(e);
		} catch (InvalidExitValueException e) {
			// Exit value 141 is reported as a broken pipe before any output is parsed.
			if (e.getExitValue() == 141) {
				throw new AdbBrokenPipeException(e);
			}

			String error = AdbOutputFilters.decorationFilter.filter(e.getResult().getOutput());
			if (error.trim().equals("- waiting for device -")) {
				throw new DeviceNotFoundException("Device not found. If the device is connected please try reconnecting it.");
			}
			// Example: "error: device 'emulator-5554' not found" leaves "device 'emulator-5554'
			// not found", which matches the device-not-found check below. substringAfter returns
			// an empty string when "error: " is absent, so unrecognised output rethrows the
			// original exception.
			error = StringUtils.substringAfter(error, "error: ");
			if (error.isEmpty()) {
				throw e;
			}

			LOG.debug("ADB failed: {}", error);
			if (error.equals("device not found") || (error.startsWith("device '") && error.endsWith("' not found"))) {
				throw new DeviceNotFoundException("Device not found. If the device is connected please try reconnecting it.");
			}
			String message = "Android Debug Bridge (ADB) failed: " + error;
			if (error.equals("more than one device and emulator") || error.equals("more than one device/emulator")) {
				throw new MoreThanOneDeviceException(message);
			} else {
				throw new AdbException(message);
			}
		} catch (TimeoutException e) {
			LOG.debug("ADB timeout occurred: {}", e.getMessage());
			throw new AdbTimeoutException("Android Debug Bridge (ADB) is unresponsive. Please try reconnecting the device.");
		}
	}
	
	private static ProcessResult executeWithRetry(final ProcessExecutor executor) throws InterruptedException, TimeoutException, IOException {
		try {
			// Error code 35 becomes RetryException and code 316 becomes an
			// ExpectedServiceException asking for a rerun; other start failures propagate
			// unchanged.
			return new RetryingCallable<>(new Callable<ProcessResult>() {
				@Override
				public ProcessResult call() throws Exception {
					try {
						return executor.execute();
					} catch (ProcessInitException e) {
						if (e.getErrorCode() == 35) {
							throw new RetryException(e);
						} else if (e.getErrorCode() == 316) {
							throw new ExpectedServiceException("Failed to start new system process. Please run with JRebel for Android again.");
						} else  {
							throw e;
						}
					}
				}
			}, Delays.fixed(1), 5).call();
		} catch (InterruptedException | TimeoutException | IOException | RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
