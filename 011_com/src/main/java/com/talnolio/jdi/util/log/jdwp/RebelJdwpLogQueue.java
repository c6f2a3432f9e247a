/*
 * Wraps an unbounded LinkedBlockingQueue of packets. offer waits at most MAX_WAIT milliseconds and
 * re-sets the interrupt flag if interrupted. take blocks until a packet arrives.
 */
package com.talnolio.jdi.util.log.jdwp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RebelJdwpLogQueue {

	private static final int MAX_WAIT = 50;
	private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();

	public void offer(Packet packet) {
		try {
			if ((queue != null)) {
				queue.offer(packet, MAX_WAIT, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public Packet take() throws InterruptedException {
		return queue.take();
	}

	public void clear() {
		queue.clear();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}
}
