package org.zeroturnaround.javarebel.integration.bval;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.bval.cbp.MetaBeanCacheCBP;
import org.zeroturnaround.javarebel.integration.support.CBPs;

public class BValPlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("org.apache.bval.MetaBeanCache", new MetaBeanCacheCBP());
    integration.addIntegrationProcessor("org.apache.bval.jsr303.ConstraintValidation",
        CBPs.implement("org.apache.bval.RebelConstraintValidation"));
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.apache.bval.MetaBeanCache") != null;
  }

  public String getId() {
    return "bval_plugin";
  }

  public String getName() {
    return "Apache BVal plugin";
  }

  public String getDescription() {
    return "Makes Apache BVal pick up changed beans and constraint annotations by evicting their MetaBeans from its cache.";
  }
}
