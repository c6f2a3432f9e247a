/*
 * Tells whether a resource changed since the last check, using its last-modified time and,
 * optionally, an Adler32 checksum of its bytes. isModified compares times first and hashes only
 * when the time moved forward, so a touched resource with identical content is not reported.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.security.PrivilegedAction;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.support.FileResource;

public class MonitoredResource {

  public final Resource res;

  private long lastModified;
  /**
   * Zero means no checksum is kept: hashing is off, the resource is a directory, its time is
   * unknown, or it has no bytes. In that case a newer time alone counts as a change.
   */
  private long hash = 0;

  public MonitoredResource(Resource res) {
    this(res,true);
  }
  public MonitoredResource(final Resource res, boolean useHash) {
    this.res = res;
    this.lastModified = res.lastModified();
    if(useHash)
      this.hash = getHash();
  }

  public synchronized boolean modified() {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        return isModified();
      }
    });
  }

  private boolean isModified() {
    // Only a strictly newer time counts. The stored time advances even when the checksum then
    // matches, so a single touch is never reported later.
    if (res.lastModified() > lastModified) {
      lastModified = res.lastModified();
      if (hash != 0) {
        long newHash = getHash();
        // If the new checksum is 0, storing it turns hashing off for every later check.
        if(hash != newHash) {
          hash = newHash;
          return true;
        } else {
          return false;
        }
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  private long getHash() {
    if (res.lastModified() == 0 || (res instanceof FileResource && ((FileResource)res).getFile().isDirectory())) {
      return 0;
    }
    Checksum checkFile = new Adler32();
    byte[] bytes = res.getBytes();
    if(bytes == null)
      return 0;
    checkFile.update(bytes, 0, bytes.length);
    return checkFile.getValue();
  }

  public String toString() {
    return res.toString();
  }
}
