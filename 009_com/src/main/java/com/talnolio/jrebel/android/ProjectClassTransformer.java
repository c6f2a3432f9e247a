package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

/**
 * Instruments the project's classes as reloadable ones: each is written as its proxy and accessor interface to the
 * primary output and as compiled to the originals, and its checksum is recorded for the next change detection.
 */
public final class ProjectClassTransformer extends ClassEntryProcessor {

  private final ChecksumTracker tracker;

  private final boolean checkOnly;

  public ProjectClassTransformer(ReloadContext3 context, ChecksumTracker tracker, boolean checkOnly) {
    super(context);
    this.tracker = tracker;
    this.checkOnly = checkOnly;
  }

  @Override
  public void processClass(Resource cls) {
    byte[] bytes = cls.getBytes();
    TransformResult result = ClassTransformer.transformReloadable(cls, bytes, context.getClassSource(), context.app, context.session, checkOnly);
    tracker.record(cls);
    if (checkOnly) {
      return;
    }
    OutputPair output = context.outputs.getPrimaryOutput(cls);
    output.jarOutput.writeEntry(result.name + ".class", result.bytes);
    output.jarOutput.writeEntry(Conventions.accessorInterfaceClassName(result.name) + ".class", result.accessorInterface);
    output.originalOutput.writeEntry(cls.getName(), bytes);
  }
}
