/*
 * Handles a class verification failure by bundling the class, the stack trace and matching logcat
 * verifier lines into a ZIP under dumpDir. It then throws an AgentException whose message names
 * that file. The logcat lines come from logcatFile and are cut down to those of the latest
 * process.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.connection.error.AgentException;
import com.zt.jrebel.android.service.connection.error.AgentVerifyException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ByteSource;

public class VerifyErrorHandler {

	public static final Logger logger = LoggerFactory.getLogger(VerifyErrorHandler.class);

	public final ResourceSet archiver;
	private final Path dumpDir;
	private final Path logcatFile;

	public VerifyErrorHandler(ResourceSet archiver, Path dumpDir, Path logcatFile) {
		this.archiver = archiver;
		this.dumpDir = dumpDir;
		this.logcatFile = logcatFile;
	}

	/**
	 * Returns quietly when the container lacks the class; otherwise it always ends by throwing and
	 * never returns normally.
	 */
	public void dumpClass(AgentVerifyException cause, ResourceContainer container, String className) throws IOException {
		Resource resource = container.find(className);
		if (resource == null) return;
		logger.debug("Found class resource " + className);

		List<String> verifierMessages = readVerifierLog();
		List<ByteSource> entries = new ArrayList<ByteSource>();
		// The class bytes go into a jar of their own, built by ClassNameMapper.createJar.
		entries.add(new ByteSource("original.jar", ClassNameMapper.createJar(className, resource.getBytes())));
		entries.add(new ByteSource("stacktrace.txt", ExceptionUtils.getStackTrace(cause).getBytes("UTF-8")));
		if (verifierMessages != null) {
			entries.add(new ByteSource("logcat.txt", StringUtils.join(verifierMessages, "\n").getBytes("UTF-8")));
		}

		Files.createDirectories(dumpDir);
		// A temp file name gives each dump its own ZIP, so earlier dumps are kept.
		Path dumpFile = Files.createTempFile(dumpDir, "class-dump-", ".zip");
		BundleWriter.writeZip(dumpFile, entries);
		String message = ClassNameMapper.formatDumpMessage(cause, verifierMessages, "verify", className, dumpFile);
		throw new AgentException(message);
	}

	/**
	 * Returns null when the file is missing or no line matches; otherwise it returns the lines of
	 * the last PID seen, headed by a title line.
	 */
	private List<String> readVerifierLog() throws IOException {
		List<String> lines = new ArrayList<String>();
		int lastPid = -1;
		try {
			BufferedReader reader = Files.newBufferedReader(logcatFile, StandardCharsets.UTF_8);
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Keep only Dalvik VM verifier messages from the logcat.
					if ((line.contains(" W/dalvikvm(") || line.contains(" E/dalvikvm("))
						&& !line.contains(": VFY: unable to resolve ")
						&& (
							line.contains("): VFY: ")
							|| line.contains("): Verifier rejected class ")
							|| line.contains("): LinearAlloc exceeded capacity ")
							|| line.contains("): Exception Ljava/lang/VerifyError; thrown while initializing ")
							|| line.contains("): Class init failed in newInstance call ")
						)
					)
					{
						int pid = parseLogcatPid(line);
						// The list restarts whenever the PID changes, so for matching lines with
						// PIDs 100, 100, 200 only the 200 line is kept.
						if (pid != lastPid) {
							// Not from the same application run.
							lastPid = pid;
							lines.clear();
						}
						lines.add(line);
					}
				}
			} finally {
				if (reader != null) reader.close();
			}
		} catch (NoSuchFileException e) {
			// No logcat file, so there are no messages to report.
		}
		if (lines.isEmpty()) {
			lines = null;
		} else {
			lines.add(0, "Verifier messages from logcat:");
		}
		return lines;
	}

	/**
	 * Takes the text between the first "(" and the next ")" and returns -1 when that text is not a
	 * number.
	 */
	private static int parseLogcatPid(String line) {
		String pidString = StringUtils.substringBetween(line, "(", ")").trim();
		if (pidString != null) {
			try {
				return Integer.valueOf(pidString);
			} catch (NumberFormatException e) {
				return -1;
			}
		} else {
			return -1;
		}
	}
}
