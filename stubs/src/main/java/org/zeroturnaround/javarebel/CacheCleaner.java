/*
 * Stand-in for the JRebel agent's API: a cache that the agent clears when classes are reloaded.
 */
package org.zeroturnaround.javarebel;

public interface CacheCleaner {

  void jrClearCache();
}
