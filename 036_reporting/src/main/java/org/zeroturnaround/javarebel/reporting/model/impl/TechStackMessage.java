package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * The frameworks and libraries the agent has seen ("frameworks.*" statistics items).
 */
public class TechStackMessage {

  private static final String PREFIX = "frameworks.";

  public static ReportMessage create(Licensing.SDKLicenseInfo info, Map<String, String> properties) {
    ReportMessage message = new ReportMessage(MessageType.TechStack, info);
    for (Map.Entry<String, String> e : filterTechStackProperties(properties).entrySet()) {
      message.add(e.getKey(), e.getValue());
    }
    return message;
  }

  public static Map<String, String> filterTechStackProperties(Map<String, String> properties) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> e : properties.entrySet()) {
      if (e.getKey().startsWith(PREFIX)) {
        result.put(e.getKey(), e.getValue());
      }
    }
    return result;
  }
}
