/*
 * Holds the collaborators for one class being processed together with its current ClassInfo, which
 * stays null until register or replaceResult runs. Each new result is pushed to the registry at
 * once, along with the repository, resource and phase holder.
 */
package com.talnolio.jrebel.android;

public class ClassContext {

  public final ClassRepository classInfo;
  public final ClassInfoRegistry loader;
  public final Resource resolver;
  public final PhaseHolder transformer;
  public ClassInfo currentResult;

  public ClassRepository getClassInfo() {
    return classInfo;
  }

  public String getLocatorClassName() {
    return "com/talnolio/jrebel/gen/RebelLocator$$4323784";
  }

  /** Registers the class as instrumented over the class as compiled. */
  public void register(ClassInfoData instrumented, ClassInfoData original) {
    // Passes its arguments to replaceResult in swapped order, so the original becomes the initial
    // result and the instrumented data becomes the replacement.
    replaceResult(original, instrumented);
  }

  public ClassInfo getMembers() {
    return currentResult;
  }

  public ClassInfo getCurrentResult() {
    return currentResult;
  }

  public void replaceResult(ClassInfoData initialResult, ClassInfoData replacement) {
    // Builds the new ClassInfo with the replacement first and the initial result second, then
    // registers it with the flag set to true. This overwrites any earlier result held here.
    currentResult = new ClassInfo(replacement, initialResult);
    loader.registerClassInfo(classInfo, currentResult, true, resolver, transformer);
  }

  public ClassContext(ClassRepository classInfo, ClassInfoRegistry loader, Resource resolver, PhaseHolder transformer) {
    this.classInfo = classInfo;
    this.loader = loader;
    this.resolver = resolver;
    this.transformer = transformer;
  }

  public ClassContext(ClassRepository classInfo, ClassInfoRegistry loader, Resource resolver, PhaseHolder transformer, byte dummy) {
    this(classInfo, loader, resolver, transformer);
  }
}
