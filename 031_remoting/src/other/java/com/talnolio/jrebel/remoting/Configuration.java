/*
 * Works out where a local source file belongs on the remote side, using the classpath directories
 * and web links held by the concrete subclass. Lookups go through each Dir's matchPath or pattern,
 * with classpath entries checked before web links, and web paths built from the link's target.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.io.Source;

import java.util.List;

/**
 * POJO representation of rebel.xml
 */
public abstract class Configuration {
  public abstract String getRemoteId();
  public abstract void setRemoteId(String remoteId);

  public abstract List<Dir> getClassPaths();
  public abstract void setClassPaths(List<Dir> paths);

  public abstract List<Link> getWebPaths();
  public abstract void setWebPaths(List<Link> paths);

  public abstract byte[] getPublicKey();
  public abstract void setPublicKey(byte[] publicKey);

  /**
   * Returns the first match, so a file that both a classpath Dir and a web link accept becomes a
   * classpath resource. A web match whose remote path contains WEB-INF/lib anywhere is skipped. If
   * nothing matches, the result is null.
   */
  public RebelFile getRebelFile(Source localFile) {
    for (Dir dir : getClassPaths()) {
      String remotePath = dir.matchPath(localFile.getPath());
      if (remotePath != null) {
        return new RebelFile(localFile, remotePath, ResType.classpath);
      }
    }
    for (Link link : getWebPaths()) {
      for (Dir dir : link.dirs) {
        String remotePath = dir.matchPath(localFile.getPath());
        if (remotePath != null && !remotePath.contains("WEB-INF/lib")) {
          return new RebelFile(localFile, link.target + remotePath, ResType.web);
        }
      }
    }
    return null;
  }

  /**
   * Any type other than classpath takes the web branch. There a slash is put before remotePath, so
   * a target "/static" accepts "static/a.css", and one of that link's Dir patterns must then also
   * match.
   */
  public boolean isManagedResource(String remotePath, ResType resType) {
    if (resType == ResType.classpath) {
      for (Dir dir : getClassPaths()) {
        if (dir.pattern.match(remotePath)) {
          return true;
        }
      }
    } else {
      for (Link link : getWebPaths()) {
        if (("/" + remotePath).startsWith(link.target)) {
          for (Dir dir : link.dirs) {
            if (dir.pattern.match(remotePath)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
}
