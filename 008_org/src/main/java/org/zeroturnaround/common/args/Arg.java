package org.zeroturnaround.common.args;

import java.io.File;

import org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.config.Property;

/**
 * Static factories for JVM arguments. Each File is turned into its absolute path, so a relative
 * file resolves against the current working directory at the time of the call.
 */
public class Arg {

  /** Opaque basic argument */
  public static ArgOpaque simple(String value) {
    return new ArgOpaque(value);
  }

  public static ArgTriple<String> triple(String key, String sep, String value) {
    return new ArgTriple<String>(key, sep, value);
  }

  public static ArgTriple<String> tripleWithPath(String key, String sep, File value) {
    // The path is wrapped in ArgValuePath instead of being passed as a plain string as in
    // triple(), so it is held as a path value rather than an opaque one.
    return new ArgTriple<String>(key, sep, new ArgValuePath(value.getAbsolutePath()));
  }

  /**
   * Agent argument whose options are a list of paths, e.g. -agentpath:/path/to/agent=path1:path2
   * @param key - -agentpath
   * @param sep - separator between key and agent path
   * @param value - /path/to/agent
   * @param values - paths passed to the agent, joined with the path separator
   */
  public static ArgTriple<Pair<String, String[]>> agentWithPaths(String key, String sep, File value, File... values) {
    // Order of the given files is kept. With no files the agent gets no options.
    String[] paths = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      paths[i] = values[i].getAbsolutePath();
    }
    return new ArgTriple<Pair<String, String[]>>(key, sep, new ArgValueAgentWithPaths(value.getAbsolutePath(), paths));
  }

  public static ArgTriple<String[]> tripleWithPaths(String key, String sep, File... value) {
    String[] paths = new String[value.length];
    for (int i = 0; i < value.length; i++) {
      paths[i] = value[i].getAbsolutePath();
    }
    return new ArgTriple<String[]>(key, sep, new ArgValuePaths(paths));
  }

  public static ArgTriple<String> property(String key, String value) {
    // A JVM system property, e.g. key "rebel.log" becomes "-Drebel.log" with "=" before the value.
    return new ArgTriple<String>("-D" + key, "=", value);
  }

  public static ArgTriple<String> propertyWithPath(String key, File value) {
    return new ArgTriple<String>("-D" + key, "=", new ArgValuePath(value.getAbsolutePath()));
  }

  /**
   * Generates JRebel Option: <br/>
   * <br/>
   * -Drebel.bootstrap_class_path_dirs=a,b,c
   */
  public static ArgTriple<String> property(Property property) {
    return property(property.getKey(), property.getValue());
  }

  /**
   * Generates JRebel Option from an option's value or default: <br/>
   * <br/>
   * -Drebel.log=logs/jrebel.log
   */
  public static ArgTriple<String> option(Option<?> option) {
    // Uses the option's own value when set, otherwise its default, converted to a string.
    return new ArgTriple<String>("-D" + option.getName(), "=", new ArgValueString(option.getValueOrDefaultAsString()));
  }

  public static ArgTriple<String> optionWithPath(IOption<File> option) {
    return new ArgTriple<String>("-D" + option.getName(), "=", new ArgValuePath(option.getValueOrDefaultAsString()));
  }

}
