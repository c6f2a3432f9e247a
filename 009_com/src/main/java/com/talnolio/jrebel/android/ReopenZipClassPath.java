/*
 * Wraps a zip class path and reopens it through the subclass's open method when iteration finds it
 * modified or malformed, then iterates the new copy once. find and close always use the current
 * delegate. It is held in a volatile field so other threads see the swap.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.transform.app.input.ZipClassPath;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReopenZipClassPath implements ResourceContainer {

  private static final Logger log = LoggerFactory.getLogger(ReopenZipClassPath.class);

  private volatile ResourceContainer delegate;

  public ReopenZipClassPath(ZipClassPath delegate) {
    this.delegate = delegate;
  }

  protected abstract ZipClassPath open() throws IOException;

  @Override
  public final Resource find(String name) {
    return delegate.find(name);
  }

  @Override
  public final void forEachResource(EntryVisitor visitor) throws IOException {
    try {
      // A zip written to since it was opened is treated like a malformed one, so both cases share
      // the reopen branch.
      if (delegate instanceof ZipClassPath && ((ZipClassPath) delegate).isModified()) {
        throw new ZipClassPath.MalformedZipException(delegate + " was written since it was opened", null);
      }
      delegate.forEachResource(visitor);
    } catch (ZipClassPath.MalformedZipException e) {
      // Reopen the zip class path and iterate again.
      log.debug(e.toString());
      delegate.close();
      // If open fails, the empty container stays in place and the exception propagates.
      delegate = new EmptyClassPath(); // Makes find a no-op until the new delegate is open.
      delegate = open();
      log.debug("Reopened {}", delegate);
      // Entries visited before the failure are visited again here. A second failure propagates.
      delegate.forEachResource(visitor);
    }
  }

  @Override
  public void close() throws IOException {
    delegate.close();
  }

  @Override
  public String toString() {
    return "ReopenZip[" + delegate + "]";
  }

}
