/*
 * The application states that a Report carries in its status field.
 */
package com.talnolio.jrebel.android.runtime.json;

public enum ApplicationStatus {
   LAUNCHED_BY_SERVICE,
   LAUNCHED_BY_USER,
   STARTING,
   RUNNING,
   CRASHED
}
