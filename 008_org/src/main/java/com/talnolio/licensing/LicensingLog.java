package com.talnolio.licensing;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.helpers.NOPAppender;

import java.io.File;

import org.slf4j.helpers.NOPMDCAdapter;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.logger.RebelConfigurator;

public final class LicensingLog extends Log {
	private static final long serialVersionUID = 1L;

	public static final String JREBEL_LICENSING_LOG_FILENAME = "jrebel-licensing.log";

	private static volatile boolean initialized = false;
	private static LoggerContext loggerContext = new LoggerContext();

	static {
		init();
	}

	private static void init() {
		if (initialized) return;

		loggerContext.setMDCAdapter(new NOPMDCAdapter());
		initialized = true;

		ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger("root");
		rootLogger.setLevel(Level.INFO);
		try {
			PatternLayoutEncoder encoder = RebelConfigurator.createEncoder(loggerContext);

			FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
			appender.setContext(loggerContext);

			String logFilePath = new File(JRebelConfiguration.getUserHomeDir(), JREBEL_LICENSING_LOG_FILENAME).getAbsolutePath();
			appender.setFile(logFilePath);
			appender.setEncoder(encoder);

			appender.start();

			rootLogger.addAppender(appender);
		} catch (Throwable e) {
			NOPAppender<ILoggingEvent> appender = new NOPAppender<ILoggingEvent>();
			appender.start();

			rootLogger.addAppender(appender);
		}
	}

	public static LicensingLog getInstance(String name) {
		return new LicensingLog(name);
	}

	private LicensingLog(String name) {
		super(loggerContext.getLogger(name), false);
	}

	public static LoggerContext setTestContext(LoggerContext testLogger) {
		LoggerContext old = LicensingLog.loggerContext;
		loggerContext = testLogger;
		return old;
	}
}
