/*
 * Wraps a MessageBackend so that a Lazy backend has init called once, on the first sendMessage.
 * The in-house flag for init comes from that first message's license info.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import org.zeroturnaround.javarebel.reporting.model.IReportMessage;

public class LazyInitMessageBackendDecorator implements MessageBackend {
    
    private final MessageBackend decoratedBackend;
    
    private boolean initialized = false;
    
    public LazyInitMessageBackendDecorator(MessageBackend decoratedBackend) {
        this.decoratedBackend = decoratedBackend;
    }

    @Override
    public void sendMessage(IReportMessage message) throws Exception {
        // Only the one-time init check is locked. The delegated sendMessage runs outside the lock.
        synchronized (this) {
            if (decoratedBackend instanceof Lazy && !initialized) {
                ((Lazy)decoratedBackend).init(InHouseMetricsUtil.shouldUseInHouseMetrics(message.getLicenseInfo()));
                initialized = true;
            }
        }
        decoratedBackend.sendMessage(message);
    }
}
