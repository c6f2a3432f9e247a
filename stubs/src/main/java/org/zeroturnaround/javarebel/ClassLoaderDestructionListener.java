/*
 * Stand-in for the JRebel agent's API: told when a class loader that the agent tracks is destroyed.
 */
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader cl);
}
