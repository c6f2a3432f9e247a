/*
 * Holds the two external page addresses the client links to: one on sending logs and one on the
 * data-reporting terms.
 */
package org.zeroturnaround.jrebel.client.constants;

public interface RebelLinks {
	String SENDING_LOGS = "http://manuals.vendor.example/misc/sendinglogs.html";

	String METRICS_CONSENT_LEGAL = "https://vendor.example/legal/data-reporting";

}
