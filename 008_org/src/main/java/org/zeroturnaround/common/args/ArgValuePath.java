package org.zeroturnaround.common.args;

import org.zeroturnaround.common.args.parser.ArgsParser;

/** A file path value. */
public class ArgValuePath extends ArgValue<String> {

  public ArgValuePath(String path) {
    super(path);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    return formatter.formatPath(value);
  }

  @Override
  public ArgValue<String> fromString(String value) {
    return new ArgValuePath(ArgsParser.unquote(value));
  }
}
