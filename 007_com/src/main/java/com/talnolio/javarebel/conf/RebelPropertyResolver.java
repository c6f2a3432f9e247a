package com.talnolio.javarebel.conf;

import java.io.IOException;
import java.util.Properties;

/**
 * The user's jrebel.properties as the IDE plug-ins read and write it.
 */
public interface RebelPropertyResolver {

  /** (Re)reads the properties file. */
  void load();

  /** A copy of the properties held in the file. */
  Properties getFileProperties();

  void add(String key, String value);

  void remove(String key);

  void store(String comment) throws IOException;

  void checkCanWritePropertyFile() throws IOException;
}
