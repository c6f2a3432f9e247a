package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.intellij.openapi.vfs.VfsUtil;
import com.talnolio.javarebel.idea.plugin.actions.SyncResultManager;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * A module's side of JRebel Remoting: its rebel.xml, rebel-remote.xml and the server of its JRebel facet, synchronized
 * through the remoting client.
 */
public class RemotingComponent extends BaseRemoteModule implements ModuleComponent {

  private final Module module;
  private volatile Configuration conf;

  public RemotingComponent(Module module) {
    this.module = module;
  }

  /**
   * Reads the module's rebel.xml and rebel-remote.xml again (after they or the facet changed).
   */
  public synchronized void reinit() {
    conf = null;
    JRebelFacet facet = JRebelFacet.getInstance(module);
    File rebelXml = RebelXML.getInstance(module).getFile();
    File remoteXml = RemoteXML.getInstance(module).getFile();
    if (facet == null || !facet.getConfiguration().isRemotingEnabled() || rebelXml == null || !rebelXml.isFile()
        || remoteXml == null || !remoteXml.isFile()) return;
    File dir = VfsUtil.virtualToIoFile(module.getModuleFile().getParent());
    try {
      conf = new ConfigurationBuilder(new RebelXmlSource(rebelXml), new RebelRemoteXmlSource(remoteXml), dir, dir.getParentFile()).build();
    } catch (Exception e) {
      RebelLog.error(e);
    }
  }

  /**
   * Sends the module's files to the server of its facet; the result goes to the project's {@link SyncResultManager}.
   */
  public void synchronize() throws NothingToSynchronizeException, RemotingIllegalStateException {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet == null || !facet.isReadyToRemote()) throw new RemotingIllegalStateException("Remoting is not set up for module " + getName());
    if (conf == null) reinit();
    if (conf == null) throw new RemotingIllegalStateException("rebel.xml or rebel-remote.xml of module " + getName() + " is missing or invalid");
    final SyncResultManager results = SyncResultManager.getInstance(module.getProject());
    collectFilesForSync();
    if (getFilesForSync().isEmpty()) {
      results.notifyResult(SyncResultManager.RESULT_IGNORE);
      throw new NothingToSynchronizeException();
    }
    RemoteServerConfiguration server = new RemoteServerConfiguration();
    server.setUrl(RemoteServerConfiguration.parseUrl(facet.getConfiguration().getUrl()));
    server.setSyncEnabled(true);
    SyncOperationSettings settings = new SyncOperationSettings().setManualSync(true);
    settings.getServers().add(server);
    getContext().getServers().scheduleSync(this, new SyncOperation.Listener() {
      public void finished() {
      }

      public void finishedTransactions(List<Transaction> all, List<Transaction> failed, long timeInMs) {
        results.notifyResult(!failed.isEmpty() ? SyncResultManager.RESULT_FAIL
            : all.isEmpty() ? SyncResultManager.RESULT_IGNORE : SyncResultManager.RESULT_OK);
      }
    }, settings);
  }

  public String getName() {
    return module.getName();
  }

  public RemotingContext getContext() {
    return IdeRemoting.getInstance();
  }

  public Configuration getConf() {
    return conf;
  }

  public IdeModule getIdeModule() {
    return null;
  }

  public boolean getDeleteFilesOnSync() {
    return false;
  }

  public void projectOpened() {
    reinit();
  }

  public void projectClosed() {
  }

  public void moduleAdded() {
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return "JRebel Remoting";
  }
}
