package com.zt.jrebel.android.service.test.sdk.endpoint;

/**
 * What the agent's evaluation of a script gave.
 */
public class ScriptOutput {
  public String result;
}
