package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

/**
 * Exceptions may be thrown. LoggingHandler turns them into 500 responses.
 */
public interface RequestHandler {

  /**
   * Return null to indicate unknown request (will return 404)
   */
  NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession request) throws Exception;

}
