/*
 * Holds an agent path with its list of option paths and converts between that pair and the text
 * agentPath=path1<sep>path2, where sep is the platform path separator. asString formats each path
 * through the given ArgFormatter, and fromString splits the text and unquotes each piece with
 * ArgsParser.
 */
package org.zeroturnaround.common.args;

import java.io.File;

import org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.args.parser.ArgsParser;

class ArgValueAgentWithPaths extends ArgValue<Pair<String, String[]>> {

  private static final String OPTIONS_SEPARATOR = "=";

  private static final String pathSeparator = File.pathSeparator; // ";" in Windows

  ArgValueAgentWithPaths(String agentPath, String[] paths) {
    super(Pair.of(agentPath, paths));
  }

  @Override
  public String asString(ArgFormatter formatter) {
    StringBuilder buf = new StringBuilder();
    buf.append(formatter.formatPath(value.getLeft()));
    // With no option paths the '=' is omitted, so the result is just the formatted agent path.
    if (value.getRight().length > 0) {
      buf.append(OPTIONS_SEPARATOR);
      boolean first = true;
      for (String path : value.getRight()) {
        if (! first) {
          buf.append(pathSeparator);
        } else {
          first = false;
        }
        buf.append(formatter.formatPath(path));
      }
    }

    return buf.toString();
  }

  @Override
  public ArgValue<Pair<String, String[]>> fromString(String value) {
    // Limit 2 splits only at the first '=', so any later '=' stays inside the option text.
    String[] agentStr = value.split(OPTIONS_SEPARATOR, 2);
    String agentPath = ArgsParser.unquote(agentStr[0]);
    if (agentStr.length == 2) {
      String[] paths = agentStr[1].split(pathSeparator);
      for (int i = 0; i < paths.length; i++) {
        paths[i] = ArgsParser.unquote(paths[i]);
      }
      return new ArgValueAgentWithPaths(agentPath, paths);
    } else {
      return new ArgValueAgentWithPaths(agentPath, new String[0]);
    }
  }

}
