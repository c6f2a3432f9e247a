package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.List;

/**
 * Lists the local files of a project directory that are synced.
 */
public interface FileNavigator {

  List<RebelFile> getFiles();
}
