/*
 * Replaces fixed placeholder keys in text with the paths of the JRebel jar, the install directory
 * and the bootstrap jar, each given as a plain, Windows-quoted or Unix-escaped form. The
 * key-to-value map is built once, when the class loads, from paths returned by RebelUtil.
 * parseText(String) does the substitution. The file overload reads the file, delegates to it and
 * writes the result back. The stream overload reads the stream, delegates to it and wraps the
 * result in a new in-memory stream.
 */
package com.talnolio.jrebel.conf.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tools for variable substitutions.
 */
public class VariableUtil {

  private static final Log log = LogFactory.getLog(VariableUtil.class);

  /**
   * linked map with filled variables
   */
  private static Map VARIABLES = newVariables();

  /**
   * Replaces variables that appear in text file.
   */
  public static void parseText(File file) throws IOException {
    String str = FileUtils.readFileToString(file);
    String parsedStr = parseText(str);
    // The file is rewritten only when at least one key was replaced, so a file with no
    // placeholders keeps its content and modification time.
    if (parsedStr.equals(str)) {
      log.debug("No variables found in '" + file + "'");
      return;
    }
    FileUtils.writeStringToFile(file, parsedStr);
    log.info("Variables replaced in '" + file + "'");
  }


  /**
   * Replaces variables that appear in input stream as text.
   *
   * @return input stream will new content
   */
  public static InputStream parseText(InputStream inStm) throws IOException {
    String str = IOUtils.toString(inStm);
    String parsedStr = parseText(str);
    // getBytes() with no argument encodes in the platform default charset, the same default the
    // commons-io read above relies on.
    return new ByteArrayInputStream(parsedStr.getBytes());
  }


  /**
   * Replaces variables that appear
   * <p/>
   *
   * @return new string
   */
  public static String parseText(String str) {
    // Entries are applied in the map's insertion order, and each replacement runs on the output of
    // the previous one.
    Iterator it = VARIABLES.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      String name = (String) entry.getKey();
      String value = (String) entry.getValue();
      // StringUtils.replace substitutes every occurrence of the key, not just the first, and
      // returns null for null input.
      str = StringUtils.replace(str, name, value);
    }
    return str;
  }


  /**
   * Into map with supported variables put all necessary values.
   *
   * @return new map with filled variables
   */
  private static Map newVariables() {
    // LinkedHashMap keeps the put order below, so the substitution sequence in parseText is fixed.
    Map result = new LinkedHashMap();

    String path = RebelUtil.getJRebelJar().getPath();
    result.put(Variable.AGENT_PATH_WIN_NOQUOTES, path);
    result.put(Variable.AGENT_PATH_WIN, escapeSpacesInWindows(path));
    result.put(Variable.AGENT_PATH_UNIX, escapeSpacesInUnix(path));

    final String dir = RebelUtil.getInstallDir().getPath();
    result.put(Variable.REBEL_HOME_PATH_WIN, escapeSpacesInWindows(dir));
    result.put(Variable.REBEL_HOME_PATH_UNIX, escapeSpacesInUnix(dir));

    String bootstrapPath = RebelUtil.getBootstrapJar().getPath();
    result.put(Variable.BOOTSTRAP_PATH_WIN_NOQUOTES, bootstrapPath);
    result.put(Variable.BOOTSTRAP_PATH_WIN, escapeSpacesInWindows(bootstrapPath));
    result.put(Variable.BOOTSTRAP_PATH_UNIX, escapeSpacesInUnix(bootstrapPath));

    return result;
  }


  private static String escapeSpacesInWindows(String str) {
    // Wraps the path in double quotes only when it contains a space: "C:\Program Files\a.jar"
    // becomes "\"C:\Program Files\a.jar\"", while "C:\a.jar" is returned unchanged.
    return (str.indexOf(' ') == -1) ? str : "\"" + str + "\"";
  }


  private static String escapeSpacesInUnix(String str) {
    // Escapes each space with a backslash, so "/opt/my app/a.jar" becomes "/opt/my\ app/a.jar".
    return StringUtils.replace(str, " ", "\\ ");
  }

}
