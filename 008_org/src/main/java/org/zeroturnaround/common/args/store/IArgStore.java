package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

/** JVM arguments kept somewhere: a command line, a server's options file. */
public interface IArgStore {

  boolean contains(IArgument target);

  Maybe<IArgument> findFirst(IArgument target);

  List<IArgument> findAll(IArgument target);
}
