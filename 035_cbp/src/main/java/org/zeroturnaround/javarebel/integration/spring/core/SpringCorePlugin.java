package org.zeroturnaround.javarebel.integration.spring.core;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.AnnotationUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.AttributeAccessorSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.LocalVariableTableParameterNameDiscovererCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.PathMatchingResourcePatternResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.ReflectionUtilsCBP;

public class SpringCorePlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("org.springframework.core.annotation.AnnotationUtils", new AnnotationUtilsCBP());
    integration.addIntegrationProcessor("org.springframework.core.io.support.PathMatchingResourcePatternResolver",
        new PathMatchingResourcePatternResolverCBP());
    integration.addIntegrationProcessor("org.springframework.core.LocalVariableTableParameterNameDiscoverer",
        new LocalVariableTableParameterNameDiscovererCBP());
    integration.addIntegrationProcessor("org.springframework.core.AttributeAccessorSupport", new AttributeAccessorSupportCBP());
    integration.addIntegrationProcessor("org.springframework.util.ReflectionUtils", new ReflectionUtilsCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.springframework.util.ReflectionUtils") != null;
  }

  public String getId() {
    return "spring_core_plugin";
  }

  public String getName() {
    return "Spring core plugin";
  }

  public String getDescription() {
    return "Clears Spring's annotation, reflection and parameter name caches when classes change, and scans the directories that rebel.xml maps.";
  }
}
