package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

/**
 * Instruments a changed class as the next version of its class: the versioned class and its accessor go to the
 * primary output, and the class record (sent to the device) gets the new version.
 */
public final class ReloadedClassHandler extends ClassEntryProcessor {

  public ReloadedClassHandler(ReloadContext3 context) {
    super(context);
  }

  @Override
  public void processClass(Resource cls) {
    String name = context.app.getRenameRegistry().mapClassName(ClassNameMapper.toClassName(cls.getName()).replace('.', '/'));
    ClassInfoRegistry registry = context.getClassRegistry();
    ClassInfo info = registry.getClassInfo(registry.getClassId(name));
    TransformResult result = ClassTransformer.transformVersioned(cls.getBytes(), context.getClassSource(), context.app, info, context.session);
    registry.registerClassInfo(context.getClassSource(), info, true, cls, context.app);
    OutputPair output = context.outputs.getPrimaryOutput(cls);
    output.jarOutput.writeEntry(info.getVersionedName() + ".class", result.bytes);
    output.jarOutput.writeEntry(Conventions.accessorClassName(result.name, info.getVersionString()) + ".class", result.accessor);
  }
}
