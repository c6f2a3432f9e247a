package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

/** A store that looks arguments up in the store it was read into. */
public abstract class CompositeArgStore<T> implements IArgStore {
  protected ITransientArgStore<T> original;

  protected CompositeArgStore(ITransientArgStore<T> original) {
    this.original = original;
  }

  public boolean contains(IArgument target) {
    return original.contains(target);
  }

  public Maybe<IArgument> findFirst(IArgument target) {
    return original.findFirst(target);
  }

  public List<IArgument> findAll(IArgument target) {
    return original.findAll(target);
  }
}
