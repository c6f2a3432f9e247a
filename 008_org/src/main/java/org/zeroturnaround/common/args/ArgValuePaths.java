package org.zeroturnaround.common.args;

import java.io.File;

import org.zeroturnaround.common.args.parser.ArgsParser;

/** A list of file paths joined with the path separator, e.g. a class path. */
public class ArgValuePaths extends ArgValue<String[]> {

  public ArgValuePaths(String[] paths) {
    super(paths);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    StringBuilder buf = new StringBuilder();
    for (String path : value) {
      if (buf.length() > 0) {
        buf.append(File.pathSeparator);
      }
      buf.append(formatter.formatPath(path));
    }
    return buf.toString();
  }

  @Override
  public ArgValue<String[]> fromString(String value) {
    String[] paths = value.isEmpty() ? new String[0] : value.split(File.pathSeparator);
    for (int i = 0; i < paths.length; i++) {
      paths[i] = ArgsParser.unquote(paths[i]);
    }
    return new ArgValuePaths(paths);
  }
}
