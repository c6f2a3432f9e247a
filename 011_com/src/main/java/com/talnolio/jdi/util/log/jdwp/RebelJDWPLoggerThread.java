/*
 * Daemon thread that drains a RebelJdwpLogQueue and writes each Packet with Packet.writePacket to
 * a buffered stream on the given file. Producers offer to getQueue(). create builds and starts the
 * thread; finishLogging clears the running flag and interrupts the thread. The loop keeps writing
 * until it is stopped and the queue is empty, then closes the stream. A write failure also closes
 * the stream and clears the flag.
 */
package com.talnolio.jdi.util.log.jdwp;

import com.talnolio.jdi.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RebelJDWPLoggerThread extends Thread {

	private static final Logger log = Logger.getLogger("JDWP-logger");

	private final RebelJdwpLogQueue queue;
	private File file;
	private DataOutputStream dataOutputStream;

	private boolean isRunning = true;

	/**
	 * Opening FileOutputStream here truncates any existing file, and a failure to open throws
	 * before the thread is started.
	 */
	public RebelJDWPLoggerThread(File file) throws Exception {
		this.file = file;
		setDaemon(true);
		setName("rebel-jdwp-logger: " + file.getName());
		this.queue = new RebelJdwpLogQueue();
		dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	public static RebelJDWPLoggerThread create(File file) throws Exception {
		if (file == null) {
			throw new IllegalArgumentException("Log file must not be null!");
		}
		RebelJDWPLoggerThread thread = new RebelJDWPLoggerThread(file);
		log.log("Starting logging thread for " + file);
		thread.start();
		return thread;
	}

	@Override
	public void run() {
		// Continues while packets remain, so those queued before finishLogging are still written.
		while (isRunning || !queue.isEmpty()) {
			Packet take = null;
			try {
				// The interrupt from finishLogging wakes a take that is blocked on an empty queue.
				take = queue.take();
			} catch (InterruptedException e) {
				// ignore
			}
			try {
				processEvent(take);
			} catch (Throwable t) {
				t.printStackTrace();
				closeDownGracefully();
			}
		}
		closeDownGracefully();
	}

	/**
	 * Clearing isRunning lets the loop end once the queue is drained.
	 */
	private void closeDownGracefully() {
		try {
			log.log("Shutting down logging for " + file);
			isRunning = false;
			dataOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void processEvent(Packet take) {
		try {
			Packet.writePacket(take, dataOutputStream);
		} catch (IOException e) {
			closeDownGracefully();
		}
	}

	public void finishLogging() {
		log.log("Logging shutdown scheduled for " + file);
		isRunning = false;
		interrupt();
	}

	public RebelJdwpLogQueue getQueue() {
		return queue;
	}

}
