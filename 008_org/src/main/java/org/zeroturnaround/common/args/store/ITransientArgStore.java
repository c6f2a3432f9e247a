package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/** A store that shows what the arguments would be after some changes. */
public interface ITransientArgStore<T> extends IArgStore {

  T preview(ArgChanges changes);
}
