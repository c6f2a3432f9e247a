package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.JspUtilCBP;

/**
 * The Jasper (JSP compiler) plug-in: tag files of tag library jars are served from the jars' rebel.xml dirs.
 */
public abstract class JasperPlugin implements Plugin {

  protected void register(ClassLoader cl) {
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.apache.jasper.compiler.JspUtil", new JspUtilCBP());
  }

  protected boolean isLiferayOSGIBundle(ClassResourceSource crs) {
    return crs.getClassResource("com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspServlet") != null;
  }

  public String getId() {
    return "jasper_plugin";
  }

  public String getName() {
    return "Jasper plugin";
  }

  public String getDescription() {
    return "Serves JSP resources and tag files from the directories that rebel.xml maps.";
  }
}
