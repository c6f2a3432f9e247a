/*
 * Holds per-configuration options that JRebelRunUtils reads: the logging flag, free-form agent
 * arguments and the bootstrap path choice. XmlSerializer persists them through the bean getters
 * and setters.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.xmlb.XmlSerializer;

import org.jdom.Element;

public class JRebelRunnerSettings implements JDOMExternalizable, IRebelRunnerSettings {

  private boolean loggingEnabled = false;
  private String jrebelArgs;

  /**
   * While true, bootstrapPath is ignored and the jar next to the agent is used.
   */
  boolean isUseBootstrapDefaults = true;
  private String bootstrapPath;

  public boolean isLoggingEnabled() {
    return loggingEnabled;
  }

  public void setLoggingEnabled(boolean loggingEnabled) {
    this.loggingEnabled = loggingEnabled;
  }

  public String getJrebelArgs() {
    return jrebelArgs;
  }

  public void setJrebelArgs(String jrebelArgs) {
    this.jrebelArgs = jrebelArgs;
  }
  
  public boolean isUseBootstrapDefaults() {
    return isUseBootstrapDefaults;
  }
  
  public void setUseBootstrapDefaults(boolean isUseBootstrapDefaults) {
    this.isUseBootstrapDefaults = isUseBootstrapDefaults;
  }
  
  public String getBootstrapPath() {
    return bootstrapPath;
  }
  
  public void setBootstrapPath(String bootstrapPath) {
    this.bootstrapPath = bootstrapPath;
  }
  
  public void readExternal(Element element) throws InvalidDataException {
    XmlSerializer.deserializeInto(this, element);
  }

  public void writeExternal(Element element) throws WriteExternalException {
    // serialize builds a new element; its children are detached and become this element's content,
    // replacing whatever it held.
    element.setContent(XmlSerializer.serialize(this).removeContent());
  }
}
