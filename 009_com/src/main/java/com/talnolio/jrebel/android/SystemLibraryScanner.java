package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassReader;

/**
 * Reads the platform's classes (the boot class path, android.jar) into the class registry as fixed ones, as the
 * instrumenting looks them up; they are not written anywhere.
 */
public final class SystemLibraryScanner extends ClassEntryProcessor {

  private final boolean warnOnNewClassVersion;

  public SystemLibraryScanner(ReloadContext3 context, boolean warnOnNewClassVersion) {
    super(context);
    this.warnOnNewClassVersion = warnOnNewClassVersion;
  }

  @Override
  public void processClass(Resource cls) {
    ClassInfoCollector collector = new ClassInfoCollector(new ClassInfoData.MemberTable(), null, context.app, warnOnNewClassVersion);
    new ClassReader(cls.getBytes()).accept(collector, ClassReader.SKIP_CODE);
    context.getClassRegistry().registerClass(context.getClassSource(), collector.createClassFacade(), false, context.app);
  }
}
