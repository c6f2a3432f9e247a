/*
 * Reads a stream line by line as UTF-8 on its own daemon thread and hands each trimmed line to a
 * MessageListener until the stream ends or fails, then closes the reader. The constructor only
 * prepares the thread, so start must be called once to begin reading.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class OutputReader implements Runnable {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(OutputReader.class);

	private final java.io.BufferedReader reader;
	private volatile boolean isStopped = false;
	private final Thread thread;
	private final MessageListener listener;

	/**
	 * The thread is a daemon, so it does not keep the JVM alive; its priority is one below the
	 * maximum.
	 */
	public OutputReader(InputStream stream, MessageListener listener) throws IOException {
		this.listener = listener;
		reader = new BufferedReader(createInputStreamReader(stream));
		thread = new Thread(this);
		thread.setName("rebel-fsnotify-OutputReader");
		thread.setDaemon(true);
		thread.setPriority(Thread.MAX_PRIORITY - 1);
	}

	public void start() {
		thread.start();
	}

	@Override
	public void run() {
		try {
			String line = null;
			// A null from readLine means end of stream and ends the loop normally.
			while ((line = reader.readLine()) != null) {
				listener.onMessage(line.trim());
			}
		}
		catch (Exception e) {
			// After stop, a read error is no longer logged.
			if (!isStopped) {
				log.error(e);
			}
		}
		finally {
			close(reader);
		}
	}

	/**
	 * Only sets the flag; it neither interrupts the thread nor closes the stream, so a blocked
	 * read keeps waiting.
	 */
	public void stop() {
		isStopped = true;
	}

	private static void close(Closeable c) {
		try {
			c.close();
		}
		catch (IOException e) {
			//noop
		}
	}

	private InputStreamReader createInputStreamReader(InputStream stream) {
		return new InputStreamReader(stream, StandardCharsets.UTF_8);
	}
}
