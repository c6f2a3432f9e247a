/*
 * Registers bytecode processors for the classes of Liferay's OSGi JSP compiler. preinit first runs
 * the parent registration with this class's loader. It then attaches one processor to each target
 * class name. JspServletCBP makes the servlet expose its bundle, and ServletContextWrapperCBP
 * depends on that to build its resource lookup.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.jasper.cbp.JspJavaFileObjectResolverCBP;
import org.zeroturnaround.javarebel.integration.jasper.cbp.JspServletCBP;
import org.zeroturnaround.javarebel.integration.jasper.cbp.JspServletContextInvocationHandlerCBP;
import org.zeroturnaround.javarebel.integration.jasper.cbp.ServletContextWrapperCBP;

public class LiferayJasperPlugin extends JasperPlugin {

  public void preinit() {
    register(this.getClass().getClassLoader());

    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = this.getClass().getClassLoader();

    integration.addIntegrationProcessor(cl, "com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspServlet", new JspServletCBP());
    // Two names are listed because the invocation handler can be nested in either the public or
    // the internal JspServlet; both get the same processor.
    integration.addIntegrationProcessor(cl, new String[] {
        "com.liferay.portal.osgi.web.servlet.jsp.compiler.JspServlet$JspServletContextInvocationHandler",
        "com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspServlet$JspServletContextInvocationHandler"
    }, new JspServletContextInvocationHandlerCBP());
    integration.addIntegrationProcessor(cl, "com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspServlet$ServletContextWrapper", new ServletContextWrapperCBP());
    integration.addIntegrationProcessor(cl, "com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspJavaFileObjectResolver", new JspJavaFileObjectResolverCBP());

  }

  /**
   * Enabled just when isLiferayOSGIBundle accepts the resource source; the class loader argument
   * is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return isLiferayOSGIBundle(crs);
  }
}
