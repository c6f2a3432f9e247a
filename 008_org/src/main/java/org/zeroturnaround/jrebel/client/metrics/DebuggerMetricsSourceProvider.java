/*
 * Keeps one process-wide MetricsSource that callers read with get and can replace with set; until
 * set is called, get returns a default source with no properties.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;

public class DebuggerMetricsSourceProvider {

	/**
	 * Default source returns an empty property map and builds a new AroundInterceptor on every
	 * getInterceptor call.
	 */
	private static MetricsSource metricsSource = new MetricsSource() {
		@Override
		public Map<String, Object> getProperties() {
			return Collections.emptyMap();
		}

		@Override
		public MessageInterceptor getInterceptor() {
			return new AroundInterceptor();
		}
	};


	public static MetricsSource get() {
		return metricsSource;
	}

	public static void set(MetricsSource source) {
		DebuggerMetricsSourceProvider.metricsSource = source;
	}
}
