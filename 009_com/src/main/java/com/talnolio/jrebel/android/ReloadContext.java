package com.talnolio.jrebel.android;

/**
 * The reload state as the bytecode helpers read it: the numbering of selector signatures and of their owners.
 */
public interface ReloadContext {

  SelectorTable selectorTable();

  OwnerResolver ownerResolver();

  RenameRegistry getRenameRegistry();

  ClassInfoRegistry getClassRegistry();

  ConstructorCache getConstructorCache();
}
