package org.zeroturnaround.jrebel.weld2.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.plugins.AgentRun;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.jrebel.core.weld.WlpUtil;

import com.ibm.ws.cdi.impl.utils.LibertyScanningUtils;
import com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive.Type;
import com.ibm.wsspi.adaptable.module.Container;

class Weld2WebspherePluginTest {

  public static void main(String[] args) throws Exception {
    // a deployed module whose rebel.xml maps a workspace dir with a new bean class and a beans.xml
    File module = Files.createTempDirectory("module").toFile();
    File workspace = Files.createTempDirectory("workspace").toFile();
    File bean = new File(workspace, "com/example/NewBean.class");
    bean.getParentFile().mkdirs();
    Files.write(bean.toPath(), new byte[0]);
    new File(workspace, "META-INF").mkdirs();
    Files.write(new File(workspace, "META-INF/beans.xml").toPath(), "<beans/>".getBytes());
    Files.write(new File(module, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + workspace + "\"/></classpath></application>").getBytes());
    URL moduleUrl = module.toURI().toURL();
    URL plainUrl = Files.createTempDirectory("plain").toUri().toURL();
    Container container = () -> List.of(moduleUrl);
    Container plain = () -> List.of(plainUrl);

    BdaClasspathManager bda = new BdaClasspathManager();
    WlpUtil.enterScan(bda);
    System.out.println(new TreeSet<String>(LibertyScanningUtils.scanForAllClassNames(Type.JAR_MODULE, container)));
    WlpUtil.exitScan();
    System.out.println(new File(LibertyScanningUtils.scanForBeansXml(container, Type.JAR_MODULE, "META-INF/beans.xml").toURI()).getParentFile().getParent()
        .equals(workspace.getPath()) + " " + LibertyScanningUtils.scanForBeansXml(plain, Type.JAR_MODULE, "META-INF/beans.xml"));
    bda.reset();
    System.out.println("unchanged, rescan: " + bda.isRescanNeeded());
    bean.setLastModified(System.currentTimeMillis() + 2000);
    System.out.println("class changed, rescan: " + bda.isRescanNeeded());

    WebspherePathRemapper remapper = new WebspherePathRemapper(module.getPath());
    System.out.println((remapper.remap("com/example/NewBean.class") != null) + " " + remapper.remap("com/example/Other.class"));
  }

  @Test
  void archiveScansSeeTheRebelXmlDirsAndRescanWhenAClassChanged() throws Exception {
    List<String> lines = AgentRun.run(Weld2WebspherePluginTest.class, AgentRun.agent(Weld2WebspherePlugin.class));
    assertEquals(List.of("[com.example.Deployed, com.example.NewBean]", "true null", "unchanged, rescan: false", "class changed, rescan: true",
        "true null"), lines.subList(1, lines.size()), String.join("\n", lines));
  }

  @Test
  void notLoadedOutsideWebSphere() {
    assertFalse(new Weld2WebspherePlugin().checkDependencies(getClass().getClassLoader(), AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
