/*
 * Abstracts how the dexer runs for a prepared argument list; Dexer builds the list, and
 * DexerFactory picks an external, in-process or serialized implementation.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.dex.DexClassException;
import com.zt.jrebel.android.service.dex.DexException;

import java.io.IOException;
import java.util.List;

public interface DexRunner {
	/**
	 * Runs the dexer with the given arguments.
	 */
	void run(List<String> arguments, CancellationToken cancellationToken) throws DexClassException, DexException, IOException;
}
