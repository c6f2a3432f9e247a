/*
 * Picks the dexer heap size and concurrency from the JVM bitness, total RAM and build config. It
 * then builds an external dexer, serialized when RAM is under 6 GB.
 */
package com.talnolio.jrebel.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DexerFactory {

	private static final Logger logger = LoggerFactory.getLogger(DexerFactory.class);

	public static Dexer create(AppContext appContext, BuildConfig buildConfig) {
		DexerOptions options = new DexerOptions();

		boolean is64Bit = ClassNameMapper.is64BitJvm();
		if (!is64Bit) {
			logger.warn("Please use 64-bit JVM instead of 32-bit JVM.");
		}
		// When RAM is unknown, no RAM warning is given and runs stay parallel.
		Long ram = SystemMetrics.getTotalRamBytes(true);
		if (ram != null) {
			if (is64Bit && ram.longValue() < 4L * 1024 * 1024 * 1024) {
				logger.warn("Your computer is low on RAM size. At least 4GB of RAM is recommended.");
			}
			// With less than 6 GB of RAM the dexer runs one at a time.
			if (ram.longValue() < 6L * 1024 * 1024 * 1024) {
				options.runInSequence = true;
			}
		}
		options.maxHeapSize = buildConfig.dexJavaMaxHeapSize;
		// A configured heap size wins; otherwise a 32-bit JVM gets 1300M, and a 64-bit one gets 3G
		// with 7 GB of RAM or more, else 2G. For example, a 64-bit JVM with 5 GB gets 2G and
		// sequential runs.
		if (options.maxHeapSize == null) {
			if (!is64Bit) {
				options.maxHeapSize = "1300M";
			} else {
				if (ram != null && ram.longValue() >= 7L * 1024 * 1024 * 1024) {
					options.maxHeapSize = "3G";
				} else {
					options.maxHeapSize = "2G";
				}
			}
		}
		logger.debug("Dexer max heap size: {} Run Dexer in sequence: {}", options.maxHeapSize, options.runInSequence);
		DexRunner runner = new ExternalDexer(appContext.getDxPath(), options.maxHeapSize);
		if (options.runInSequence) {
			// Run dexing in sequence.
			runner = new SynchronizedDexer(runner);
		}

		return new Dexer(runner);
	}

	public static Dexer createDefault() {
		return new Dexer(new InProcessDexer());
	}

	static final class DexerOptions {
		public String maxHeapSize;
		public boolean runInSequence;
	}
}
