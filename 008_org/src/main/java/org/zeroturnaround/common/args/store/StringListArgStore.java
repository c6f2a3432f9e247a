package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

/** Arguments one per line. */
public class StringListArgStore implements ITransientArgStore<List<String>> {
  private final List<String> lines;
  private final ArgFormatter formatter;

  public StringListArgStore(List<String> lines, ArgFormatter formatter) {
    this.lines = lines;
    this.formatter = formatter;
  }

  public List<String> preview(ArgChanges changes) {
    List<String> result = new ArrayList<String>();
    for (IArgument arg : changes.additions) {
      result.add(arg.asString(formatter));
    }
    List<IArgument> allChanges = changes.all();
    for (String line : lines) {
      if (!matchesAny(allChanges, line.trim())) {
        result.add(line);
      }
    }
    return result;
  }

  private static boolean matchesAny(List<IArgument> args, String line) {
    for (IArgument arg : args) {
      if (arg.matches(line)) {
        return true;
      }
    }
    return false;
  }

  public boolean contains(IArgument target) {
    return findFirst(target).isDefined();
  }

  public Maybe<IArgument> findFirst(IArgument target) {
    List<IArgument> all = findAll(target);
    return all.isEmpty() ? Maybe.<IArgument>none() : Maybe.some(all.get(0));
  }

  public List<IArgument> findAll(IArgument target) {
    List<IArgument> found = new ArrayList<IArgument>();
    for (String line : lines) {
      if (target.matches(line.trim())) {
        found.add(target.fromString(line.trim()));
      }
    }
    return found;
  }
}
