package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(Synchronizer.class);
  private final static ConsoleLog consoleLog = ConsoleLog.getInstance(Synchronizer.class);

  private Synchronizer() { }


  /**
   * Reads the server's hash listing and returns the actions that make the server match the local
   * managed files. The stream is closed afterwards.
   */
  public static List<RebelAction> synchronizeList(Transaction tx, InputStream is) {
    Map<String, String> classPathHash = new HashMap<String, String>();
    Map<String, String> webHash = new HashMap<String, String>();

    readHashes(classPathHash, webHash, is);
    consoleLog.debug("CP: " + classPathHash.toString());
    consoleLog.debug("WEB: " + webHash.toString());

    return buildSyncList(classPathHash, webHash, tx);
  }


  /**
   * Parse the classpath and web hashes from the input stream into their own collections.
   */
  private static void readHashes(Map<String, String> classpathHashes, Map<String, String> webHashes, InputStream is) {
    String line;
    boolean readingClasspath = true;
    BufferedReader br = null;

    try {
      br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      while ((line = br.readLine()) != null) {
        // Any blank line switches to web resources for the rest of the stream; later blank lines
        // never switch back.
        if (line.trim().isEmpty()) {
          // Empty line acts as a separator for different type of resources
          readingClasspath = false;
          continue;
        }

        // Each line is a 32-character hash, one separator character, then the relative path; a
        // line shorter than 33 characters throws. A repeated path keeps its last hash.
        String hash = line.substring(0, 32);
        String rel = line.substring(33);
        if (readingClasspath) {
          classpathHashes.put(rel, hash);
        } else {
          webHashes.put(rel, hash);
        }
      }
    } catch(IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_IO_EXCEPTION, e);
    } finally {
      IOUtils.closeQuietly(br);
    }
  }

  static List<RebelAction> buildSyncList(Map<String, String> classpathHashes, Map<String, String> webHashes, Transaction tx) {
    List<RebelFile> localFiles = tx.getProject().getManagedFiles();

    consoleLog.debug("Local files. count: " + localFiles.size());

    List<RebelAction> actions = new ArrayList<RebelAction>();

    Set<String> remotePaths = new HashSet<String>();
    Map<String, String> hashCache = tx.getProject().getHashCache(tx.getUrl());
    // Cleared first so the cache holds only hashes computed in this run.
    hashCache.clear();
    for (RebelFile f : localFiles) {
      // Skip files whose remote path has already been handled
      if (!remotePaths.add(f.getRemotePathKey())) {
        consoleLog.debug("Duplicated remote path, skip {}", f);
        continue;
      }

      String localHash;
      try {
        localHash = f.getSource().getHash();
      } catch (RemotingException e) {
        if (RemotingException.ErrorCode.IO_EXCEPTION.equals(e.getErrorCode())) {
          log.warn("Error while reading " + f.getSource() + ", skipping file", e);
          // A skipped file leaves its server entry in the map, so below it counts as server-only.
          continue;
        } else {
          throw e;
        }
      }
      // Cache hash locally
      hashCache.put(f.getSource().getPath(), localHash);

      Map<String, String> hashes = f.getResType() == ResType.classpath ? classpathHashes : webHashes;
      // Removing matched entries leaves only server-only paths in the maps for the deletion step.
      String hash = hashes.remove(f.getRemotePath());

      if (hash != null) {
        // Equal hashes need no action.
        if (!localHash.equals(hash)) {
          consoleLog.debug("Changed file: '" + f.getRemotePath() + "'; local: " + localHash + " remote: " + hash);
          actions.add(new RebelAction(f, OpType.fileModified));
        }
      } else {
        consoleLog.debug("new file: '" + f.getRemotePath() + "'");
        actions.add(new RebelAction(f, OpType.fileAdded));
      }
    }

    // At this point we are left only with files that are located on the server only
    // and they have to be deleted if remote server has that feature turned on.
    Configuration conf = tx.getProject().getConf();
    if (tx.getProject().getDeleteFilesOnSync(tx.getRemoteServer())) {
      addRemovableFiles(actions, classpathHashes.keySet(), ResType.classpath, conf);
      addRemovableFiles(actions, webHashes.keySet(), ResType.web, conf);
    }

    return actions;
  }


  /**
   * Mark those resources for deletion that were not found locally, but were found on the server.
   */
  private static void addRemovableFiles(List<RebelAction> actions, Set<String> hashes, ResType resType, Configuration conf) {
    consoleLog.debug("Mark for deletion files that was not found locally ({}), {} files not found", resType, hashes.size());

    // Only managed resources are deleted, so files excluded by the configured
    // resource patterns are left untouched on the remote side.
    for (String key : hashes) {
      if (conf.isManagedResource(key, resType)) {
        // File was marked to be included for sync so delete it
        consoleLog.debug("\tMark for deletion: '" + key + "'");
        // No local source; the remote path and type are enough for a deletion.
        RebelFile f = new RebelFile(null, key, resType);
        actions.add(new RebelAction(f, OpType.fileDeleted));
      }
    }
  }

}
