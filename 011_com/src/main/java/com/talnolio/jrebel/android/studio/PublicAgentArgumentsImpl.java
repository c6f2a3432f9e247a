/*
 * Reads and writes agent options as named properties and builds a PublicAgentArgumentsImpl from
 * them. The nested adapter fixes one field adapter per option when it is constructed. Read
 * replaces a missing value in any of the seven boolean flags with false and leaves the log level
 * and thread count null when absent. Write omits those last two when null, so a round trip keeps
 * them absent. Equality and hashing come from BasePublicAgentArguments.
 */
package com.talnolio.jrebel.android.studio;

final class PublicAgentArgumentsImpl extends BasePublicAgentArguments {

  /**
   * Arguments must stay in the superclass constructor's order; with seven adjacent booleans, a
   * swap compiles and attaches a value to the wrong flag.
   */
  PublicAgentArgumentsImpl(boolean enableAgentLogInConsole, LogLevel agentLogLevel, boolean testAttachingRemoteDebugger, boolean enableFilterOnDevice, boolean debugCompanionApp, boolean verifyOptimizeMode, boolean logDexClasses, boolean disableObjectAnimatorReloadSupport, Integer noOfDex2oatThreads) {
    super(enableAgentLogInConsole, agentLogLevel, testAttachingRemoteDebugger, enableFilterOnDevice, debugCompanionApp, verifyOptimizeMode, logDexClasses, disableObjectAnimatorReloadSupport, noOfDex2oatThreads);
  }

  public static final class PublicAgentArgumentsTypeAdapter extends TypeAdapterBase {

    private final TypeAdapter2<Boolean> enableAgentLogInConsoleAdapter;
    private final TypeAdapter2<LogLevel> agentLogLevelAdapter;
    private final TypeAdapter2<Boolean> testAttachingRemoteDebuggerAdapter;
    private final TypeAdapter2<Boolean> enableFilterOnDeviceAdapter;
    private final TypeAdapter2<Boolean> debugCompanionAppAdapter;
    private final TypeAdapter2<Boolean> verifyOptimizeModeAdapter;
    private final TypeAdapter2<Boolean> logDexClassesAdapter;
    private final TypeAdapter2<Boolean> disableObjectAnimatorReloadSupportAdapter;
    private final TypeAdapter2<Integer> noOfDex2oatThreadsAdapter;

    public PublicAgentArgumentsTypeAdapter(Gson2 gson) {
      // The flag adapters come from boolean.class but are typed Boolean, and read still checks
      // each result for null and substitutes false.
      this.enableAgentLogInConsoleAdapter = gson.getAdapter(boolean.class);
      // The log level goes through adapterFor so that qualifier annotations declared on the
      // AgentSettings accessor reach the lookup; the @EnumName on the override in
      // BasePublicAgentArguments sits on a different method and is not what this lookup reads.
      this.agentLogLevelAdapter = adapterFor(gson, "agentLogLevel", null);
      this.testAttachingRemoteDebuggerAdapter = gson.getAdapter(boolean.class);
      this.enableFilterOnDeviceAdapter = gson.getAdapter(boolean.class);
      this.debugCompanionAppAdapter = gson.getAdapter(boolean.class);
      this.verifyOptimizeModeAdapter = gson.getAdapter(boolean.class);
      this.logDexClassesAdapter = gson.getAdapter(boolean.class);
      this.disableObjectAnimatorReloadSupportAdapter = gson.getAdapter(boolean.class);
      this.noOfDex2oatThreadsAdapter = gson.getAdapter(Integer.class);
    }

    public AgentSettings read(PropertiesReader reader) {
      Boolean enableAgentLogInConsole = this.enableAgentLogInConsoleAdapter.read(reader, "enableAgentLogInConsole");
      // Unboxing null into the constructor's boolean parameter would throw NullPointerException,
      // so each missing flag becomes false; the same check repeats for all seven flags.
      if (enableAgentLogInConsole == null)
        enableAgentLogInConsole = false;
      // No default here: an absent level stays null, which the base class's equals and hashCode
      // handle.
      LogLevel agentLogLevel = this.agentLogLevelAdapter.read(reader, "agentLogLevel");
      Boolean testAttachingRemoteDebugger = this.testAttachingRemoteDebuggerAdapter.read(reader, "testAttachingRemoteDebugger");
      if (testAttachingRemoteDebugger == null)
        testAttachingRemoteDebugger = false;
      Boolean enableFilterOnDevice = this.enableFilterOnDeviceAdapter.read(reader, "enableFilterOnDevice");
      if (enableFilterOnDevice == null)
        enableFilterOnDevice = false;
      Boolean debugCompanionApp = this.debugCompanionAppAdapter.read(reader, "debugCompanionApp");
      if (debugCompanionApp == null)
        debugCompanionApp = false;
      Boolean verifyOptimizeMode = this.verifyOptimizeModeAdapter.read(reader, "verifyOptimizeMode");
      if (verifyOptimizeMode == null)
        verifyOptimizeMode = false;
      Boolean logDexClasses = this.logDexClassesAdapter.read(reader, "logDexClasses");
      if (logDexClasses == null)
        logDexClasses = false;
      Boolean disableObjectAnimatorReloadSupport = this.disableObjectAnimatorReloadSupportAdapter.read(reader, "disableObjectAnimatorReloadSupport");
      if (disableObjectAnimatorReloadSupport == null)
        disableObjectAnimatorReloadSupport = false;
      // An absent thread count stays null as well.
      Integer noOfDex2oatThreads = this.noOfDex2oatThreadsAdapter.read(reader, "noOfDex2oatThreads");
      return new PublicAgentArgumentsImpl(enableAgentLogInConsole, agentLogLevel, testAttachingRemoteDebugger, enableFilterOnDevice, debugCompanionApp, verifyOptimizeMode, logDexClasses, disableObjectAnimatorReloadSupport, noOfDex2oatThreads);
    }

    public void write(PropertiesWriter writer, AgentSettings value) {
      this.enableAgentLogInConsoleAdapter.write(writer, "enableAgentLogInConsole", value.enableAgentLogInConsole());
      // Skipping null keeps the key out of the output, so read yields null again.
      if (value.agentLogLevel() != null)
        this.agentLogLevelAdapter.write(writer, "agentLogLevel", value.agentLogLevel());
      // Flags are written unconditionally, including when false.
      this.testAttachingRemoteDebuggerAdapter.write(writer, "testAttachingRemoteDebugger", value.testAttachingRemoteDebugger());
      this.enableFilterOnDeviceAdapter.write(writer, "enableFilterOnDevice", value.enableFilterOnDevice());
      this.debugCompanionAppAdapter.write(writer, "debugCompanionApp", value.debugCompanionApp());
      this.verifyOptimizeModeAdapter.write(writer, "verifyOptimizeMode", value.verifyOptimizeMode());
      this.logDexClassesAdapter.write(writer, "logDexClasses", value.logDexClasses());
      this.disableObjectAnimatorReloadSupportAdapter.write(writer, "disableObjectAnimatorReloadSupport", value.disableObjectAnimatorReloadSupport());
      if (value.noOfDex2oatThreads() != null)
        this.noOfDex2oatThreadsAdapter.write(writer, "noOfDex2oatThreads", value.noOfDex2oatThreads());
    }

    // Looks up the adapter for the accessor's return type, keeping its qualifier annotations.
    private TypeAdapter2 adapterFor(Gson2 gson, String name, java.lang.reflect.Type type) {
      try {
        // Looks up the accessor on AgentSettings; if it were renamed, NoSuchMethodException
        // becomes a RuntimeException while this adapter is constructed.
        java.lang.reflect.Method method = AgentSettings.class.getDeclaredMethod(name);
        java.util.Set<java.lang.annotation.Annotation> annotations = new java.util.LinkedHashSet();
        for (java.lang.annotation.Annotation annotation : method.getAnnotations()) {
          if (annotation.annotationType().isAnnotationPresent(ConfigAnnotation.class)) {
            annotations.add(annotation);
          }
        }
        java.lang.reflect.Type receiverType = method.getGenericReturnType();
        // The one call passes null, so the accessor's generic return type is used unchanged.
        if (type != null) {
          if (receiverType instanceof java.lang.reflect.ParameterizedType) {
            receiverType = GsonTypes.newParameterizedType(((java.lang.reflect.ParameterizedType) receiverType).getRawType(),
                type);
          } else if (receiverType instanceof java.lang.reflect.TypeVariable) {
            receiverType = type;
          }
        }
        return gson.getAdapter(receiverType, annotations);
      } catch (java.lang.NoSuchMethodException impossible) {
        throw new java.lang.RuntimeException("No method named " + name, impossible);
      }
    }

    @Override
    public Object readValue(PropertiesReader reader) {
      // Untyped bridge for generic callers, delegating to read.
      return read(reader);
    }

    @Override
    public void writeValue(PropertiesWriter writer, Object value) {
      // Throws ClassCastException if value is not an AgentSettings.
      write(writer, (AgentSettings) value);
    }
  }
}
