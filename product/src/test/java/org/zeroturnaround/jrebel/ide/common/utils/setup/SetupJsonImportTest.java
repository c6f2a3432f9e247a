package org.zeroturnaround.jrebel.ide.common.utils.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.remoting.RemotingContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProjectsCache;

class SetupJsonImportTest {

  @Test
  void importsServersAndProjectsOnce() throws Exception {
    Map<String, String> values = new HashMap<>();
    IdeInstance.setInstance(new IdeInstance(new IdeStorage() {
      public String getString(String key) {
        return values.get(key);
      }

      public void setString(String key, String value) {
        values.put(key, value);
      }
    }) {
      public List<IdeModule> getModules() {
        return Collections.emptyList();
      }
    });
    File file = new File(JRebelConfiguration.getUserHomeDir(), SetupJsonImport.FILE_NAME);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("{\"remoteServers\": [{\"name\": \"staging\", \"url\": \"http://127.0.0.1:18999/\"}],"
        + " \"projects\": [{\"name\": \"shop\", \"enableJRebel\": true}, {\"name\": \"shop\", \"enableJRebel\": false}]}").getBytes());
    RemotingContext context = new RemotingContext();
    List<String> imported = new ArrayList<>();
    try {
      for (int run = 0; run < 2; run++) {
        SetupJsonImport.init(context, projects -> {
          for (SetupImportProject project : projects) {
            imported.add(project.getName() + ":" + project.isEnableJRebel());
            SetupImportProjectsCache.getInstance().markProjectAsImported(project);
          }
        });
      }
    } finally {
      file.delete();
    }
    assertEquals(Collections.singletonList("shop:true"), imported);
    assertEquals(1, context.getConfigurations().getInstanceServers().size());
    assertEquals("http://127.0.0.1:18999/", String.valueOf(context.getConfigurations().getInstanceServers().get(0).getUrl()));
  }
}
