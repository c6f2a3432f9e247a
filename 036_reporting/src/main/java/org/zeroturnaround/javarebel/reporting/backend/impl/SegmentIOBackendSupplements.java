/*
 * Lets the Segment backend switch the distinct id to a hash-based one, but only for Activate
 * messages. It builds a MetricsIdentifier from the message's license info and the preferences,
 * then asks it to use the hash id if one is available. The message is logged at debug level only
 * when that call returns true.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.ISegmentIOBackendSupplements;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;

/**
 * Supplements to give to segmentio backend. This might be used in different scenarios:
 * - gather custom properties based on reporting message lifecycle
 */
public class SegmentIOBackendSupplements implements ISegmentIOBackendSupplements {
    /**
     * Named "SegmentIO" rather than after the class, and public, so other code can write to the
     * same logger.
     */
    public final static Logger log = LoggerFactory.getLogger("SegmentIO");

    @Override
    public void switchToHashDistinctIdIfRequired(IReportMessage activateMessage, Preferences preferences) {
        if(activateMessage.getType() != MessageType.Activate) {
            return;
        }

        MetricsIdentifier identifier = new MetricsIdentifier(activateMessage.getLicenseInfo(), preferences);
        if(identifier.useHashDistinctIdIfAvailable()) {
            log.debug("Overwrite distinct_id in preferences: {}", identifier.getMessage());
        }
    }
}
