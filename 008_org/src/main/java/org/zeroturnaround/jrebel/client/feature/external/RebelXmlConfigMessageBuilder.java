/*
 * Assembles one IdeRebelXmlConfig report message from a rebel.xml action, a changed-module count,
 * a fixed metrics map and a project counter that is queried on demand. The constructor only stores
 * these, and build does the work when the reporting layer calls it. It adds the converted-project
 * count first, then the action name and the metrics, and finally the available-project counts for
 * actions that ask for them.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public class RebelXmlConfigMessageBuilder implements MessageBuilder {

  private final RebelXmlAction action;
  private final int changedModules;
  private final Map<String, Object> metrics;
  private final AvailableProjectsCounter counter;

  public RebelXmlConfigMessageBuilder(RebelXmlAction action, int changedModules, Map<String, Object> metrics, AvailableProjectsCounter counter) {
    this.action = action;
    this.changedModules = changedModules;
    // A read-only view over the caller's map, so later changes made by the caller still show
    // through, but this class cannot modify it.
    this.metrics = Collections.unmodifiableMap(metrics);
    this.counter = counter;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    ReportMessage message = new ReportMessage(MessageType.IdeRebelXmlConfig, licenseInfo);
    message.add("converted-projects", getChangedModulesNumberForAction(action, changedModules));
    for (Map.Entry<String, Object> param : getProperties(action).entrySet()) {
      message.add(param.getKey(), param.getValue());
    }
    return message;
  }

  private Map<String, Object> getProperties(RebelXmlAction action) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("action", action.getMetricName());
    map.putAll(metrics);
    // The counter is only invoked here, at build time, and only for actions that request counts.
    // Its entries go in last, so they override metric keys with the same name.
    if (action.sendAvailableProjectCounts()) {
      map.putAll(counter.get());
    }
    return map;
  }

  /**
   * Undoing an autoconvert reports 0 converted projects whatever count was passed in; every other
   * action reports the count unchanged.
   */
  private int getChangedModulesNumberForAction(RebelXmlAction action, int changedModules) {
    switch (action) {
      case AUTOCONVERT_UNDO:
        return 0;
      default:
        return changedModules;
    }
  }

  public interface AvailableProjectsCounter {

    Map<String, Object> get();
  }
}
