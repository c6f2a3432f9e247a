package com.talnolio.jrebel.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;
import com.talnolio.jrebel.remoting.util.ServerConfigurationValidator;

import java.io.File;
import java.net.URI;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteServerConfigurationsTest {

  @TempDir
  File dir;

  private static RemoteServerConfiguration server(String name, String url, boolean enabled) {
    RemoteServerConfiguration conf = new RemoteServerConfiguration();
    conf.setName(name);
    conf.setUrl(URI.create(url));
    conf.setSyncEnabled(enabled);
    return conf;
  }

  @Test
  void keepsServersAndEachModulesChoice() throws Exception {
    RemotingFixture fx = new RemotingFixture(dir, "shop");
    RemoteServerConfigurations configurations = new RemoteServerConfigurations();
    configurations.added(server("staging", "http://staging:8080/shop", true));
    configurations.added(server("qa", "http://qa:8080/shop", false));

    RemoteServerConfigurations reloaded = new RemoteServerConfigurations();
    assertEquals(2, reloaded.getInstanceServers().size());
    assertTrue(reloaded.getRemoteServersForModule(fx.module).isEmpty());

    reloaded.setServerSelection(fx.module, RemoteServerConfigurations.ServerSelection.INSTANCE);
    assertEquals("staging", reloaded.getRemoteServersForModule(fx.module).get(0).getName());
    assertEquals(1, reloaded.getRemoteServersForModule(fx.module).size());

    reloaded.setExplicitInstanceServers(fx.module, Collections.singletonList(reloaded.getInstanceServers().get(1)));
    reloaded.setServerSelection(fx.module, RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE);
    assertEquals("qa", reloaded.getRemoteServersForModule(fx.module).get(0).getName());

    assertEquals(RemoteServerConfigurations.ServerSelection.OFF, reloaded.setServerSelectionEnabled(fx.module, false));
    assertTrue(reloaded.getRemoteServersForModule(fx.module).isEmpty());
  }

  @Test
  void duplicateServerUrlIsRefused() {
    java.util.List<RemoteServerConfiguration> servers = Collections.singletonList(server("staging", "http://staging:8080/shop", true));
    assertFalse(ServerConfigurationValidator.isUniqueUrl(URI.create("http://STAGING:8080/shop/"), servers));
    assertTrue(ServerConfigurationValidator.isUniqueUrl(URI.create("http://staging:8080/admin"), servers));
    assertEquals("A remote server with this URL already exists (staging).",
        ServerConfigurationValidator.validateServerUriUniqueness(URI.create("http://staging:8080/shop"), null, servers));
  }

  @Test
  void writtenRebelRemoteXmlIsReadBack() {
    String xml = new String(new RebelRemoteEditor("shop.war").generateXml());
    File project = new File(dir, "shop");
    project.mkdirs();
    assertEquals("shop.war", new ConfigurationBuilder(new RebelXmlSource("<application/>"), new RebelRemoteXmlSource(xml), project, null)
        .build().getRemoteId());
  }
}
