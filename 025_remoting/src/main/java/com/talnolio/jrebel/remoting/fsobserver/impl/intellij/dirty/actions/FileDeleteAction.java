package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.actions;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileNode;
import com.talnolio.jrebel.remoting.net.OpType;

public class FileDeleteAction extends ActionPair {

  public FileDeleteAction(FileNode node, Dir dir) {
    super(node.getCurrentFile(), OpType.fileDeleted, dir);
  }
}
