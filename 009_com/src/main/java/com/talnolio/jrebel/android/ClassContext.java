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

  public ClassInfo getCurrentResult() {
    return currentResult;
  }

  public void replaceResult(ClassInfoData initialResult, ClassInfoData replacement) {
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
