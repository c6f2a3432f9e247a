/*
 * Accepts a path by the RebelSource's patterns when it has any, and accepts every path otherwise.
 */
package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

public class RebelSourcePathFilter implements PathFilter {
  private final RebelSource rs;

  public RebelSourcePathFilter(RebelSource rs) {
    this.rs = rs;
  }

  public boolean accept(String path) {
    if (rs.hasPatterns()) {
      return rs.acceptPath(path);
    }
    return true;
  }

}
