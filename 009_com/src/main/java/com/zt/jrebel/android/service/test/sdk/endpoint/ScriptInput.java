package com.zt.jrebel.android.service.test.sdk.endpoint;

/**
 * A script for the agent to evaluate in the app, with the class path it needs.
 */
public class ScriptInput {
  public String script;
  public String classpath;
}
