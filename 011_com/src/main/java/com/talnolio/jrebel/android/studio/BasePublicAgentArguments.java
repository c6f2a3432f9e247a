/*
 * Keeps nine agent options fixed at construction and exposes each through the AgentSettings
 * accessor it overrides. The constructor, toString, equals and hashCode all work from the same
 * nine values. A field added here therefore has to be added to each of them and to the adapter
 * that creates instances.
 */
package com.talnolio.jrebel.android.studio;

abstract class BasePublicAgentArguments extends AgentSettings {
  private final boolean enableAgentLogInConsole;
  private final LogLevel agentLogLevel;
  private final boolean testAttachingRemoteDebugger;
  private final boolean enableFilterOnDevice;
  private final boolean debugCompanionApp;
  private final boolean verifyOptimizeMode;
  private final boolean logDexClasses;
  private final boolean disableObjectAnimatorReloadSupport;
  /**
   * Boxed, so an absent thread count can stay null; equals and hashCode treat null as a value of
   * its own.
   */
  private final Integer noOfDex2oatThreads;

  BasePublicAgentArguments(
      boolean enableAgentLogInConsole,
      LogLevel agentLogLevel,
      boolean testAttachingRemoteDebugger,
      boolean enableFilterOnDevice,
      boolean debugCompanionApp,
      boolean verifyOptimizeMode,
      boolean logDexClasses,
      boolean disableObjectAnimatorReloadSupport,
      Integer noOfDex2oatThreads) {
    this.enableAgentLogInConsole = enableAgentLogInConsole;
    this.agentLogLevel = agentLogLevel;
    this.testAttachingRemoteDebugger = testAttachingRemoteDebugger;
    this.enableFilterOnDevice = enableFilterOnDevice;
    this.debugCompanionApp = debugCompanionApp;
    this.verifyOptimizeMode = verifyOptimizeMode;
    this.logDexClasses = logDexClasses;
    this.disableObjectAnimatorReloadSupport = disableObjectAnimatorReloadSupport;
    this.noOfDex2oatThreads = noOfDex2oatThreads;
  }

  @Override
  public boolean enableAgentLogInConsole() {
    return enableAgentLogInConsole;
  }

  @Override
  @EnumName
  public LogLevel agentLogLevel() {
    return agentLogLevel;
  }

  @Override
  public boolean testAttachingRemoteDebugger() {
    return testAttachingRemoteDebugger;
  }

  @Override
  public boolean enableFilterOnDevice() {
    return enableFilterOnDevice;
  }

  @Override
  public boolean debugCompanionApp() {
    return debugCompanionApp;
  }

  @Override
  public boolean verifyOptimizeMode() {
    return verifyOptimizeMode;
  }

  @Override
  public boolean logDexClasses() {
    return logDexClasses;
  }

  @Override
  public boolean disableObjectAnimatorReloadSupport() {
    return disableObjectAnimatorReloadSupport;
  }

  @Override
  public Integer noOfDex2oatThreads() {
    return noOfDex2oatThreads;
  }

  @Override
  public String toString() {
    // The label reads PublicAgentArguments rather than this class's name; fields print as
    // name=value separated by commas, and null fields print as null.
    return "PublicAgentArguments{" +
        "enableAgentLogInConsole=" +
        enableAgentLogInConsole +
        ", " +
        "agentLogLevel=" +
        agentLogLevel +
        ", " +
        "testAttachingRemoteDebugger=" +
        testAttachingRemoteDebugger +
        ", " +
        "enableFilterOnDevice=" +
        enableFilterOnDevice +
        ", " +
        "debugCompanionApp=" +
        debugCompanionApp +
        ", " +
        "verifyOptimizeMode=" +
        verifyOptimizeMode +
        ", " +
        "logDexClasses=" +
        logDexClasses +
        ", " +
        "disableObjectAnimatorReloadSupport=" +
        disableObjectAnimatorReloadSupport +
        ", " +
        "noOfDex2oatThreads=" +
        noOfDex2oatThreads +
        "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AgentSettings is accepted, not only this class, and the other side is read only through
    // its accessors, so a different implementation holding the same nine values compares equal.
    if (o instanceof AgentSettings) {
      AgentSettings that = (AgentSettings) o;
      // Booleans compare with ==; the log level and thread count use null-checked equals, since ==
      // on two Integer objects compares references and equal counts outside the small cached range
      // would not match.
      return (this.enableAgentLogInConsole == that.enableAgentLogInConsole())
          && (this.agentLogLevel == null ? that.agentLogLevel() == null : this.agentLogLevel.equals(that.agentLogLevel()))
          && (this.testAttachingRemoteDebugger == that.testAttachingRemoteDebugger())
          && (this.enableFilterOnDevice == that.enableFilterOnDevice())
          && (this.debugCompanionApp == that.debugCompanionApp())
          && (this.verifyOptimizeMode == that.verifyOptimizeMode())
          && (this.logDexClasses == that.logDexClasses())
          && (this.disableObjectAnimatorReloadSupport == that.disableObjectAnimatorReloadSupport())
          && (this.noOfDex2oatThreads == null ? that.noOfDex2oatThreads() == null : this.noOfDex2oatThreads.equals(that.noOfDex2oatThreads()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and XOR-ing its hash; booleans add 1231
    // for true and 1237 for false, as Boolean.hashCode does, and nulls add 0. With console logging
    // on, the first step gives 1 × 1000003 = 1000003, then 1000003 ^ 1231.
    int h = 1;
    h *= 1000003;
    h ^= (enableAgentLogInConsole ? 1231 : 1237);
    h *= 1000003;
    h ^= (agentLogLevel == null ? 0 : agentLogLevel.hashCode());
    h *= 1000003;
    h ^= (testAttachingRemoteDebugger ? 1231 : 1237);
    h *= 1000003;
    h ^= (enableFilterOnDevice ? 1231 : 1237);
    h *= 1000003;
    h ^= (debugCompanionApp ? 1231 : 1237);
    h *= 1000003;
    h ^= (verifyOptimizeMode ? 1231 : 1237);
    h *= 1000003;
    h ^= (logDexClasses ? 1231 : 1237);
    h *= 1000003;
    h ^= (disableObjectAnimatorReloadSupport ? 1231 : 1237);
    h *= 1000003;
    h ^= (noOfDex2oatThreads == null ? 0 : noOfDex2oatThreads.hashCode());
    return h;
  }
}
