/*
 * One timed step with labels, start and finish values; report defaults to true.
 */
package com.zt.jrebel.android.ide.spi.json;

public class Timing {
  public static final String TOTAL = "Total";

  public String project;
  public String type;
  public String name;
  public Long start;
  public Long finish;
  public boolean report = true;

  @Deprecated
  public Long timeMs;

  /**
   * Gives type alone unless project and name are both set; for example, project "app", name
   * "compile" and type "Task" give "app:compile Task".
   */
  public String getDescription() {
    if (project == null || name == null) {
      return type;
    } else {
      return project + ":" + name + " " + type;
    }
  }
}
