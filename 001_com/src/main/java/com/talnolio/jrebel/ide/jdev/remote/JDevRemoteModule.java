package com.talnolio.jrebel.ide.jdev.remote;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.jdev.JDeveloperProject;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.Configuration;

import oracle.ide.model.Project;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * A JDeveloper project synced to its remote servers, with the configuration read from its rebel.xml and rebel-remote.xml.
 */
public class JDevRemoteModule extends BaseRemoteModule {

  private final JDeveloperProject ideModule;
  private final Project project;
  private final Configuration conf;

  public JDevRemoteModule(JDeveloperProject ideModule, Project project, Configuration conf) {
    this.ideModule = ideModule;
    this.project = project;
    this.conf = conf;
  }

  @Override
  public String getName() {
    return ideModule.getName();
  }

  @Override
  public RemotingContext getContext() {
    return IdeRemoting.getInstance();
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public IdeModule getIdeModule() {
    return ideModule;
  }

  @Override
  public boolean getDeleteFilesOnSync() {
    return ideModule.storage().getBooleanProperty(IdeStorage.KEY_DELETE_UNINDEXED_FILES, false).get();
  }
}
