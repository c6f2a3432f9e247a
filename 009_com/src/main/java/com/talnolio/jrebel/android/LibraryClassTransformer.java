package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Reads the libraries' classes into the class registry as fixed (not reloadable) ones and writes them, with the
 * framework patches they take (ActiveAndroid), to the secondary output.
 */
public final class LibraryClassTransformer extends ClassEntryProcessor {

  private final ChecksumTracker tracker;

  public LibraryClassTransformer(ReloadContext3 context, ChecksumTracker tracker) {
    super(context);
    this.tracker = tracker;
  }

  @Override
  public void processClass(Resource cls) {
    byte[] bytes = cls.getBytes();
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    ClassInfoCollector collector = new ClassInfoCollector(new ClassInfoData.MemberTable(), new ActiveAndroidPatcher(writer), context.app, true);
    new ClassReader(bytes).accept(collector, 0);
    context.getClassRegistry().registerClass(context.getClassSource(), collector.createClassFacade(), false, context.app);
    tracker.record(cls);
    OutputPair output = context.outputs.getSecondaryOutput(cls);
    output.jarOutput.writeEntry(cls.getName(), writer.toByteArray());
    output.originalOutput.writeEntry(cls.getName(), bytes);
  }
}
