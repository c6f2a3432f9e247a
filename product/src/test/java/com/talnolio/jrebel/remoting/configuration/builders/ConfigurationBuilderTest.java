package com.talnolio.jrebel.remoting.configuration.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.io.ResType;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationBuilderTest {

  @TempDir
  File dir;

  private Configuration build(String rebelXml) throws IOException {
    File project = new File(dir, "shop");
    project.mkdirs();
    return new ConfigurationBuilder(new RebelXmlSource(rebelXml), new RebelRemoteXmlSource("<rebel-remote><id>shop.war</id></rebel-remote>"),
        project, dir).build();
  }

  @Test
  void readsClasspathWebLinksRemoteIdAndProperties() throws IOException {
    System.setProperty("shop.assets", new File(dir, "assets").getPath());
    Configuration conf = build("<application><classpath><dir name=\"${rebel.workspace.path}/shop/target/classes\">"
        + "<exclude name=\"**/*Test.class\"/></dir></classpath>"
        + "<web><link target=\"/static\"><dir name=\"${shop.assets}\"/></link></web></application>");

    assertEquals("shop.war", conf.getRemoteId());
    assertEquals(new File(dir, "shop/target/classes").getCanonicalPath(), conf.getClassPaths().get(0).getAbsolutePath());
    assertEquals("static", conf.getWebPaths().get(0).target);
    assertEquals(new File(dir, "assets").getCanonicalPath(), conf.getWebPaths().get(0).dirs.get(0).getAbsolutePath());
    assertEquals(2, conf.getDirectories().size());
    assertTrue(conf.isManagedResource("com/shop/Cart.class", ResType.classpath));
    assertFalse(conf.isManagedResource("com/shop/CartTest.class", ResType.classpath));
    assertTrue(conf.isManagedResource("static/logo.png", ResType.web));
  }

  @Test
  void brokenRebelXmlGivesConfigurationError() {
    assertThrows(ConfigurationError.class, () -> build("<application><classpath><dir name=\"x\"></classpath>"));
    assertThrows(ConfigurationError.class, () -> build("<application><classpath><jar name=\"lib.jar\"/></classpath></application>"));
    assertThrows(ConfigurationError.class, () -> build("<project/>"));
  }

  @Test
  void relativeDirIsUnderTheProjectRoot() throws IOException {
    assertEquals(new File(dir, "shop/target/classes").getCanonicalPath(),
        build("<application><classpath><dir name=\"target/classes\"/></classpath></application>").getClassPaths().get(0).getAbsolutePath());
  }
}
