package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.File;

import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

/** A generated JRebel bootstrap jar for one JVM. */
public class JRebelBootstrap {
  private final String path;
  private final JavaVM jvm;

  public JRebelBootstrap(String path, JavaVM jvm) {
    this.path = path;
    this.jvm = jvm;
  }

  public File toFile() {
    return new File(path);
  }

  /** The JVM argument that puts the bootstrap jar in front of the JVM's classes: a patches file from Java 9 on. */
  public IArgument getArguments() {
    return jvm.isJava9OrLater() ? RebelArgs.patches(toFile()) : RebelArgs.bootClasspath(toFile());
  }

  @Override
  public String toString() {
    return path;
  }
}
