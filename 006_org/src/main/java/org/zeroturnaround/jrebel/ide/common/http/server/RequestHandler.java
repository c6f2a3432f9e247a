package org.zeroturnaround.jrebel.ide.common.http.server;

import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;

/** Answers a request to the IDE plug-in's HTTP server; returns false when the target is not its own. */
public interface RequestHandler {

  boolean handle(String target, HttpServletRequest request, HttpServletResponse response);
}
