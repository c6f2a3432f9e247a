package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

import org.zeroturnaround.common.args.parser.ArgsParser;

/** An argument of a key, a separator and a value, e.g. -javaagent:/path/jrebel.jar or -Drebel.log=true. */
public class ArgTriple<T> implements IArgument {
  private final String key;
  private final String sep;
  private final ArgValue<T> value;
  private final Pattern valuesMatching;

  @SuppressWarnings("unchecked")
  public ArgTriple(String key, String sep, String value) {
    this(key, sep, (ArgValue<T>) new ArgValueString(value));
  }

  public ArgTriple(String key, String sep, ArgValue<T> value) {
    this(key, sep, value, null);
  }

  private ArgTriple(String key, String sep, ArgValue<T> value, Pattern valuesMatching) {
    this.key = key;
    this.sep = sep;
    this.value = value;
    this.valuesMatching = valuesMatching;
  }

  /** The same argument that recognises only existing arguments whose value matches the regular expression. */
  public ArgTriple<T> withValuesMatching(String regex) {
    return new ArgTriple<T>(key, sep, value, Pattern.compile(regex));
  }

  public ArgValue<T> getValue() {
    return value;
  }

  public String asString(ArgFormatter formatter) {
    return key + sep + value.asString(formatter);
  }

  /** Quotes around the whole argument or its value are not part of it. */
  public boolean matches(String arg) {
    String unquoted = ArgsParser.unquote(arg);
    String prefix = key + sep;
    if (!unquoted.startsWith(prefix)) {
      return false;
    }
    return valuesMatching == null || valuesMatching.matcher(ArgsParser.unquote(unquoted.substring(prefix.length()))).matches();
  }

  public ArgTriple<T> fromString(String arg) {
    return new ArgTriple<T>(key, sep, value.fromString(ArgsParser.unquote(arg).substring((key + sep).length())), valuesMatching);
  }

  @Override
  public String toString() {
    return asString(ArgFormatter.ID);
  }
}
