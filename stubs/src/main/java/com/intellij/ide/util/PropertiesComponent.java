package com.intellij.ide.util;

import com.intellij.openapi.application.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Stand-in for IntelliJ IDEA's PropertiesComponent: the IDE's named values, kept in options/ide.properties of the config directory. */
public class PropertiesComponent {
  private static final PropertiesComponent INSTANCE = new PropertiesComponent(new File(Application.getConfigDir(), "options/ide.properties"));
  private static final java.util.Map<com.intellij.openapi.project.Project, PropertiesComponent> projects = new java.util.WeakHashMap<>();
  private final File file;
  private final Properties values = new Properties();

  private PropertiesComponent(File file) {
    this.file = file;
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read " + file, e);
      }
    }
  }

  public static PropertiesComponent getInstance() {
    return INSTANCE;
  }

  /** The project's named values, kept in .idea/workspace.properties of the project. */
  public static synchronized PropertiesComponent getInstance(com.intellij.openapi.project.Project project) {
    return projects.computeIfAbsent(project, p -> new PropertiesComponent(new File(p.getBasePath(), ".idea/workspace.properties")));
  }

  public synchronized String getValue(String name) {
    return values.getProperty(name);
  }

  public String getValue(String name, String defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : value;
  }

  public boolean isValueSet(String name) {
    return getValue(name) != null;
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public synchronized void setValue(String name, String value) {
    if (value == null) values.remove(name); else values.setProperty(name, value);
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, null);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write " + file, e);
    }
  }
}
