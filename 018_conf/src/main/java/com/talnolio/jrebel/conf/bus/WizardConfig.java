/*
 * Contract for the wizard state and agent configuration, which save persists, plus accessors for
 * the backing file, runtime properties, and the server host and port.
 */
package com.talnolio.jrebel.conf.bus;

import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Wizard settings together with the agent configuration.
 */
public interface WizardConfig {

  WizardState getWizardState();
  AgentConfig getAgentConfig();

  void save() throws IOException;

  File getFile();
  Properties getRuntimeProperties();
  String getHostname();
  int getPort();
}
