package org.zeroturnaround.javarebel.reporting.interceptors;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Implements filtering based on the available license info.
 * <p>
 * Messages with a valid license are always kept. Otherwise only registration
 * messages, or messages sent while some licensing property is configured, are kept.
 */
public class ActivatedFilter extends AbstractFilter {

  /**
   * Returning true drops the message. A null licence info counts as not valid, and Register
   * messages always pass.
   */
  @Override
  protected boolean shouldDiscardMessage(ReportMessage message) {
    if (message.getLicenseInfo() != null && message.getLicenseInfo().isValid()) {
      return false;
    } else {
      boolean hasLicensingProperty = RebelConf.hasAnyLicensingProperty();
      return message.getType() != MessageType.Register && !hasLicensingProperty;
    }
  }

}
