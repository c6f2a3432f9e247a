/*
 * Keeps Register messages regardless of license, and keeps any other message only when its license
 * info is present and not of the unlicensed type. A non-Register message with null license info is
 * therefore discarded.
 */
package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class ActivatedFilter extends AbstractFilter {

    @Override
    protected boolean shouldDiscardMessage(ReportMessage message) {
        return !shouldKeepMessage(message);
    }

    private boolean shouldKeepMessage(ReportMessage message) {
        if(message.getType() == MessageType.Register) {
            return true;
        } else {
            ILicensing.SDKLicenseInfo info = message.getLicenseInfo();
            return info != null && !info.isLicenseTypeUnlicensed();
        }
    }
}
