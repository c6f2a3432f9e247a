/*
 * Stand-in for the JRebel agent's API: a processor that the agent runs on a class's bytecode before the JVM defines it.
 */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

  /** The bytecode to define instead of {@code bytecode} (may be the same array). */
  byte[] process(ClassLoader cl, String classname, byte[] bytecode);
}
