/*
 * Discards messages whose license came through remoting; messages with null license info are kept,
 * unlike in ActivatedFilter.
 */
package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class RemotingFilter extends AbstractFilter {

    @Override
    protected boolean shouldDiscardMessage(ReportMessage message) {
        ILicensing.SDKLicenseInfo info = message.getLicenseInfo();
        return info != null && info.isLicenseSourceRemoting();
    }
}
