/*
 * Adapts an IDE run process to the AbstractJavaVM contract by reading that process's JDK
 * definition. The java executable path is resolved once, in the constructor. Version properties
 * are read from the JDK definition on every call. Because nothing is cached, lastModified reports
 * a fixed 0 and cacheJvmProperties only logs.
 */
package com.talnolio.jrebel.config.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;

import org.zeroturnaround.common.jvm.AbstractJavaVM;
import org.zeroturnaround.common.jvm.JVMUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class VmInstallAdapter extends AbstractJavaVM {
  private static final Log log = Log.getInstance(VmInstallAdapter.class);

  private final JRunProcess jRunProcess;
  private final String pathToJava;

  public VmInstallAdapter(JRunProcess jRunProcess) {
    this.jRunProcess = jRunProcess;
    JDK jdk = jRunProcess.getJdkDefinition();
    // The path is fixed at construction, so a later change to the process's JDK definition is not
    // reflected by pathToJavaExe.
    pathToJava = jdk.getJavaExecutable().getPath();
    log.debug("Using java: {}", pathToJava);
  }


  @Override
  public String pathToJavaExe() {
    return pathToJava;
  }

  @Override
  public long lastModified() {
    return 0;
  }

  @Override
  public Map<String, String> getVersionProperties() {
    Properties props = jRunProcess.getJdkDefinition().getSystemProperties();
    Map<String, String> result = new HashMap<String, String>();
    // The result has exactly one entry per key in JVMUtil.JVM_PROPERTIES; a key missing from the
    // JDK's system properties maps to an empty string rather than being left out.
    for (String key : JVMUtil.JVM_PROPERTIES) {
      String value = props.getProperty(key, "");
      result.put(key, value);
    }
    return result;
  }

  @Override
  public void cacheJvmProperties() {
    log.debug("Not caching any jvm properties as it's looked up from jdev jdkdefinition directly");
  }
}
