/*
 * Sends a "stopBanner" request to the agent when closed, so it fits try-with-resources; every
 * failure is swallowed, and only errors other than I/O and NotFound are logged.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.connection.NotFound;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BannerCloser implements Closeable {

	private static final Logger logger = LoggerFactory.getLogger(BannerCloser.class);

	private final AgentClient agentClient;

	public BannerCloser(AgentClient agentClient) {
		this.agentClient = agentClient;
	}

	@Override
	public void close() {
		try {
			// readString() may throw it undeclared.
			if (false) {
				// The dead throw makes the IOException catch clause below legal Java.
				throw (IOException) null;
			}
			agentClient.service().get("stopBanner", null).readString();
		} catch (IOException e) {
			// ignore errors
		} catch (NotFound e) {
			// ignore missing resource failures
		} catch (Exception e) {
			logger.debug("Failed to stop the banner.", e);
		}
	}
}
