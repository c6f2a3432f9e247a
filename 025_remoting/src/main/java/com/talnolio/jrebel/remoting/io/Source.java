/*
 * Abstract readable content with a path. getHash passes the stream from getInputStream to IoUtil
 * and turns any IOException into a RemotingException with code IO_EXCEPTION; Synchronizer skips
 * files that fail with that code.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.RemotingException;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.IoUtil;

public abstract class Source {

  @NotNull
  abstract public String getPath();

  abstract public InputStream getInputStream() throws IOException;
  public String getHash() {
    try {
      return IoUtil.getHashAndClose(getInputStream());
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  @Override
  public String toString() {
    return "Source{ path='" + getPath() + "' }";
  }
}
