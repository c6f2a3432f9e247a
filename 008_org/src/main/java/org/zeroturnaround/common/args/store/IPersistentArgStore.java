package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/** A store that writes changes back where the arguments are kept. */
public interface IPersistentArgStore extends IArgStore {

  void apply(ArgChanges changes);
}
