package com.liferay.portal.osgi.web.servlet.jsp.compiler.internal;

import java.net.URL;

import org.osgi.framework.Bundle;

/** Stands in for Liferay's OSGi JSP servlet in the Liferay Jasper plug-in's test: the members its processors use. */
public class JspServlet {

  private final Bundle _bundle;

  public JspServlet(Bundle bundle) {
    _bundle = bundle;
  }

  public class ServletContextWrapper {
    public URL getResource(String path) {
      return _bundle.getEntry(path);
    }
  }

  public static class JspServletContextInvocationHandler {
    private final Bundle _bundle;

    public JspServletContextInvocationHandler(Bundle bundle) {
      _bundle = bundle;
    }

    public URL _getResource(String path) {
      return _bundle.getEntry(path);
    }
  }
}
