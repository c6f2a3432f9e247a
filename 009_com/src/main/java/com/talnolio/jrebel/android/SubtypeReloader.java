package com.talnolio.jrebel.android;

/**
 * Marks as changed the unchanged classes whose super class changed its structure: they are processed again with
 * the changed classes, as versions of their own.
 */
public final class SubtypeReloader extends ClassEntryProcessor {

  private final ChangeTracker changes;

  public SubtypeReloader(ReloadContext3 context, ChangeTracker changes) {
    super(context);
    this.changes = changes;
  }

  @Override
  public void processClass(Resource cls) {
    if (changes.lookupKind(cls) != ChangeStatus.UNCHANGED) {
      return;
    }
    ClassInfoRegistry registry = context.getClassRegistry();
    ClassDescriptor id = registry.findClassId(context.app.getRenameRegistry().mapClassName(ClassNameMapper.toClassName(cls.getName()).replace('.', '/')));
    ClassDescriptor superId = id == null || id.descriptor == null ? null : registry.findClassId(id.descriptor);
    ClassInfo superInfo = superId == null ? null : registry.getClassInfo(superId);
    if (superInfo != null && superInfo.structurallyChanged) {
      logger.debug("reloading {}: its super class {} changed", id.name, superId.name);
      changes.removeFrom(cls, ChangeStatus.UNCHANGED);
      changes.put(cls, ChangeStatus.CHANGED);
    }
  }
}
