package com.liferay.portal.osgi.web.servlet.jsp.compiler.internal;

import java.net.URL;

/** Stands in for Liferay's resolver of compiled JSP classes: how it sees a class's URL. */
public class JspJavaFileObjectResolver {

  public String getJavaFileObject(URL url) {
    return "bundle".equals(url.getProtocol()) ? "bundle entry" : "other";
  }
}
