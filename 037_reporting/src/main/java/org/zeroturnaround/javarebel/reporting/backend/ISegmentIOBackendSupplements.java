/*
 * Hook that SegmentIOBackendLite calls with each outgoing message and the preferences before
 * building payloads.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;

public interface ISegmentIOBackendSupplements {

    void switchToHashDistinctIdIfRequired(IReportMessage activatedMessage, Preferences preferences);
}
