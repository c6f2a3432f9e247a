/*
 * Compares the server's listing of file hashes with the project's local managed files and produces
 * the add, modify and delete actions for one sync. synchronizeList parses the listing into a
 * classpath map and a web map. buildSyncList then hashes each local file, removes its matching
 * remote entry and emits an action. Entries still left in the maps afterwards are files the server
 * has but the client lacks, and they may become deletions. The project's per-URL hash cache is
 * rebuilt along the way.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Synchronizer {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Synchronizer.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(Synchronizer.class);

  private Synchronizer() {
  }

  public static List<RebelAction> synchronizeList(Transaction trn, byte[] remoteListBytes) {
    Map<String, String> clientList = new HashMap<String, String>();
    Map<String, String> webList = new HashMap<String, String>();

    readHashes(clientList, webList, remoteListBytes);

    consoleLog.debug("CP: " + clientList.toString() );
    consoleLog.debug("WEB: " + webList.toString() );

    return buildSyncList(clientList, webList, trn);
  }

  /**
   * Each line holds a 32-character hash, one separator character, then the path, read as UTF-8.
   * For example, 32 hash characters, a space and "a/B.class" map "a/B.class" to that hash. A
   * non-blank line shorter than 33 characters makes substring throw, and that exception is not
   * caught here.
   */
  private static void readHashes(Map<String, String> clientList, Map<String, String> webList, byte[] remoteListBytes) {
    boolean isClientFile = true;
    BufferedReader lineReader = null;
    try {
      lineReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(remoteListBytes), "UTF-8"));
      String strLine;
      while ((strLine = lineReader.readLine()) != null) {
        // A later blank line also lands here, so there is only one switch from classpath to web
        // entries.
        if (strLine.trim().isEmpty()) {
          isClientFile = false;
          continue;
        }
        String hash = strLine.substring(0, 32);
        String filePath = strLine.substring(33);
        if (isClientFile) {
          // A repeated path overwrites the earlier hash.
          clientList.put(filePath, hash);
        } else {
          webList.put(filePath, hash);
        }
      }
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_IO_EXCEPTION, e);
    } finally {
      IOUtils.closeQuietly(lineReader);
    }
  }

  static List<RebelAction> buildSyncList(Map<String, String> remoteClientFiles, // classpath files known to the server
                                         Map<String, String> remoteWebFiles,    // web files known to the server
                                         Transaction trn) {
    List<RebelFile> localFiles = trn.getProject().getManagedFiles();

    consoleLog.debug("Local files. count: " + localFiles.size() );

    List<RebelAction> actions = new ArrayList<RebelAction>();
    Set<RemotePathKey> usedRemotePaths = new HashSet<RemotePathKey>();

    Map<String, String> hashCache = trn.getProject().getHashCache(trn.getUrl());
    // The cache is cleared first, so afterwards it holds exactly the files hashed in this pass,
    // keyed by source path.
    hashCache.clear();

    for (RebelFile f : localFiles) {
      // The first file claiming a given type and remote path wins, and later ones are skipped. The
      // key is reserved before hashing, so a file that then fails to read still blocks its
      // duplicates.
      if (!usedRemotePaths.add(f.getRemotePathKey())) {
        consoleLog.debug("Duplicated remote path, skip {}", f);
        continue;
      }


      final String localHash;
      try {
        localHash = f.getSource().getHash();
      } catch (RemotingException e) {
        // Only unreadable files are skipped; any other RemotingException aborts the whole sync.
        if(RemotingException.ErrorCode.IO_EXCEPTION.equals(e.getErrorCode())) {
          log.warn("Error while reading " + f.getSource() + ", skipping file", e);
          continue;
        }
        throw e;
      }

      hashCache.put(f.getSource().getPath(), localHash);
      Map<String, String> hashes = f.getResType() == ResType.classpath ? remoteClientFiles : remoteWebFiles;
      // Removing the entry, which changes the caller's maps, is what leaves only unmatched remote
      // files behind for deletion. Example: if a local file hashes to h1, a remote h2 gives
      // fileModified, a remote h1 gives no action, and no remote entry gives fileAdded.
      final String hash = hashes.remove(f.getRemotePath());
      if (hash != null) {
        if (!localHash.equals(hash)) {
          consoleLog.debug("Changed file: '" + f.getRemotePath() + "'; local: " + localHash + " remote: " + hash);
          actions.add(new RebelAction(f, OpType.fileModified));
        }
      } else {
        consoleLog.debug("new file: '" + f.getRemotePath() + "'");
        actions.add(new RebelAction(f, OpType.fileAdded));
      }
    }
    final Configuration conf = trn.getProject().getConf();
    if (trn.getProject().getDeleteFilesOnSync()) {
      // remote files left unmatched by local ones are marked for deletion
      addRemovableFiles(actions, remoteClientFiles.keySet(), ResType.classpath, conf);
      addRemovableFiles(actions, remoteWebFiles.keySet(), ResType.web, conf);
    }

    return actions;
  }


  /**
   * Only paths that the configuration reports as managed for this type are marked. The entry has a
   * null source because there is no local content.
   */
  private static void addRemovableFiles(List<RebelAction> actions, Set<String> toRemove, ResType resType, Configuration config) {
    consoleLog.debug("Mark for deletion files that was not found locally ({}), {} files not found", resType, toRemove.size());
    for (String f : toRemove) {
      if (config.isManagedResource(f, resType)) {
        consoleLog.debug("\tMark for deletion: '" + f + "'");
        RebelFile file = new RebelFile(null, f, resType);
        actions.add(new RebelAction(file, OpType.fileDeleted));
      }
    }
  }
}
