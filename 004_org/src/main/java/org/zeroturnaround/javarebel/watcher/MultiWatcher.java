/*
 * Combines several Watchers into one: it reports a change if any child does, and its path sets are
 * unions of the children's sets. asMonitoredResource exposes the result as a resource whose
 * timestamp moves forward whenever a change is seen.
 */
package org.zeroturnaround.javarebel.watcher;

import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;

public class MultiWatcher implements Watcher {
  private final Watcher[] watchers;
  
  private MultiWatcher(Watcher... watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(Watcher... watchers) {
    return new MultiWatcher(watchers);
  }

  public static Watcher make(Collection<? extends Watcher> watchers) {
    return make(watchers.toArray(new Watcher[watchers.size()]));
  }

  public boolean hasChanged() {
    boolean hasChanged = false;
    for(Watcher w : watchers){
      // The child is polled before the or, so every watcher is asked on each call even after an
      // earlier one reported a change.
      hasChanged = w.hasChanged() || hasChanged;
    }
    return hasChanged;
  }

  public Set<String> getPaths() {
    Set<String> resultSet = new HashSet<String>();
    for (Watcher w : watchers) {
      resultSet.addAll(w.getPaths());
    }
    return resultSet;
  }

  public Set<String> getAddedOrChangedPaths() {
    Set<String> resultSet = new HashSet<String>();
    for (Watcher w : watchers) {
      resultSet.addAll(w.getAddedOrChangedPaths());
    }
    return resultSet;
  }

  public MonitoredResource asMonitoredResource() {
    // Has no bytes or URL; lastModified starts at creation time and is reset to the current time
    // only on calls where hasChanged is true.
    Resource res = new Resource() {
      long lastModified = System.currentTimeMillis();
      public byte[] getBytes() {
        return null;
      }
  
      public long lastModified() {
        if (hasChanged()) {
          lastModified = System.currentTimeMillis();
        }
        return lastModified;
      }
  
      public URL toURL() {
        return null;
      }
  
      @Override
      public String toString() {
        return "classpath";
      }
    };
    return new MonitoredResource(res, true);
  }
}
