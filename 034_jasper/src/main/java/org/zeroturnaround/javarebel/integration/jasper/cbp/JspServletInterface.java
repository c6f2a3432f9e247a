/*
 * Lets instrumented code fetch a JspServlet's bundle without knowing its class.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

public interface JspServletInterface {

  Object jrGetBundle();
}
