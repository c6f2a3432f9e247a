package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.List;

/** Arguments to add to a JVM's arguments and arguments to take out of them. */
public class ArgChanges {
  public final List<IArgument> additions = new ArrayList<IArgument>();
  public final List<IArgument> removals = new ArrayList<IArgument>();

  public void add(IArgument arg) {
    additions.add(arg);
  }

  public void remove(IArgument arg) {
    removals.add(arg);
  }

  public void merge(ArgChanges other) {
    additions.addAll(other.additions);
    removals.addAll(other.removals);
  }

  /** Additions and removals: an existing argument that any of them matches is replaced or taken out. */
  public List<IArgument> all() {
    List<IArgument> all = new ArrayList<IArgument>(additions);
    all.addAll(removals);
    return all;
  }

  @Override
  public String toString() {
    return "ArgChanges{additions=" + additions + ", removals=" + removals + '}';
  }
}
