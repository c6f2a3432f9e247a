/*
 * Builds a dexer command line from an output path and input files and hands it to a DexRunner.
 * Inputs are checked before the run and checked again when the run fails, so a missing or corrupt
 * input is reported instead of the dexer's own error. Checked exceptions leave undeclared through
 * sneakyThrow.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.dex.DexException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class Dexer {

	private final DexRunner runner;

	public Dexer(DexRunner runner) {
		this.runner = runner;
	}

	/**
	 * Multi-dex run that honours the given cancellation token.
	 */
	public final void dex(CancellationToken cancellationToken, Path outputJar, Path... inputs) throws com.zt.jrebel.android.service.dex.DexClassException {
		doDex(cancellationToken, true, outputJar, Arrays.asList(inputs));
	}

	/**
	 * Single-dex run that cannot be cancelled.
	 */
	public final void dexWithDefaults(Path outputJar, Collection<Path> inputs) {
		doDex(NoopCancellationToken.NONE, false, outputJar, inputs);
	}

	private void doDex(CancellationToken cancellationToken, boolean multiDex, Path outputJar, Collection<Path> inputs) {
		try {
			// For two inputs with multiDex the list is: --no-optimize --output out.jar --multi-dex
			// a.jar b.jar.
			List<String> arguments = new ArrayList<String>();

			arguments.add("--no-optimize");

			arguments.add("--output");
			// The output's parent folder must already exist; nothing here creates it.
			if (!Files.isDirectory(outputJar.getParent())) {
				throw new FileNotFoundException("Parent directory not found: " + outputJar);
			}
			checkInputs(inputs);
			arguments.add(outputJar.toString());

			if (multiDex) {
				arguments.add("--multi-dex");
			}

			for (Path input : inputs) {
				arguments.add(input.toString());
			}

			try {
				runner.run(arguments, cancellationToken);
			} catch (DexException e) {
				// A missing or broken input is reported in preference to the dexer failure.
				try {
					checkInputs(inputs);
				} catch (IOException inputError) {
					inputError.addSuppressed(e);
					throw inputError;
				}
				throw e;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Each input must exist, and any input that is a ZIP must pass verifyZip; the first failure
	 * stops the loop.
	 */
	private static void checkInputs(Collection<Path> inputs) throws IOException {
		for (Path input : inputs) {
			if (!Files.exists(input)) {
				throw new FileNotFoundException("Input not found: " + input);
			}
			try {
				if (BundleWriter.isZip(input)) {
					BundleWriter.verifyZip(input);
				}
			} catch (IOException e) {
				throw new IOException("Cannot open ZIP: " + input, e);
			}
		}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
