/*
 * Walks a configured directory tree and turns each regular file whose remote path matches the
 * directory's pattern into a RebelFile backed by a FileSource. getFiles starts a recursive
 * depth-first walk at the Dir's root and collects into one shared list, then logs every result. A
 * path that is missing, is not a directory or cannot be listed prints a console error and only
 * drops that branch; nothing is thrown.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileSystemBasedNavigator implements FileNavigator {
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(FileSystemBasedNavigator.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileSystemBasedNavigator.class);

  private final Dir parentDir;

  public FileSystemBasedNavigator(Dir parentDir) {
    this.parentDir = parentDir;
    log.debug("Created FileSystemProvider for '" + parentDir.getAbsolutePath() + "'");
  }

  /**
   * Returns the files under the controlled directory whose remote paths match its pattern.
   *
   * @return list of found files
   */
  @Override
  public List<RebelFile> getFiles() {
    log.debug("Getting files for '" + parentDir + "'");
    List<RebelFile> list = new ArrayList<RebelFile>();
    // The recursion fills the list in place, so a missing or unlistable root yields an empty list.
    visitFolder(list, parentDir.getDirFile());
    log.debug("Folder contains " + list.size() + " files");
    for (RebelFile path : list) {
      log.debug ("\t" + path.toString());
    }
    return list;
  }

  private void visitFolder(List<RebelFile> fileList, File dir) {
    if (!dir.exists()) {
      consoleLog.error("Path '" + dir.getAbsolutePath() + "' does not exist.");
    } else if (!dir.isDirectory()) {
      consoleLog.error("Path '" + dir.getAbsolutePath() + "' is not a directory.");
    } else {
      File[] subDirs = dir.listFiles();
      if (subDirs == null) {
        consoleLog.error("Could not get file listing for '" + dir.getAbsolutePath() + "'");
      } else {
        for (File subDir : subDirs) {
          // Directories are always descended into; the pattern is tested only against files.
          if (subDir.isDirectory()) {
            visitFolder(fileList, subDir);
          } else {
            // The remote path is computed by the root Dir, not relative to the current subfolder
            // being visited.
            String remotePath = parentDir.calculateRemotePath(subDir);
            if (parentDir.matchesPattern(remotePath)) {
              FileSource source = new FileSource(subDir);
              final RebelFile rebelFile = new RebelFile(source, remotePath, parentDir);
              fileList.add(rebelFile);
            }
          }
        }
      }
    }
  }

}
