/*
 * Decides which files must be sent to or removed from a remote server by comparing local content
 * hashes with hashes the server returns. synchronize parses the response into two path-to-hash
 * maps, one for classpath and one for web resources, then checks the project's managed files
 * against them. Each remote entry is removed from its map once it has been compared. Whatever
 * remains is a file the server has but the project does not, and those become delete actions when
 * the project enables deletion on sync.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Synchronizer {
    
    private Synchronizer() {}
    
    /**
     * Reads the remote hashes and builds the list of files to sync
     */
    public static Map<String, RebelAction> synchronize(Transaction transaction, InputStream in) {
        final Map<String, String> classpathHashes = new HashMap<String, String>();
        final Map<String, String> webHashes = new HashMap<String, String>();
        
        readHashes(classpathHashes, webHashes, in, transaction);
        transaction.getLogger().debug("CP: " + classpathHashes.toString());
        transaction.getLogger().debug("WEB: " + webHashes.toString());

        return buildSyncList(classpathHashes, webHashes, transaction); 
    }

    /**
     * Read hashes from the server response.
     * Classpath hashes come first; an empty line starts the web hashes.
     */
    private static void readHashes(Map<String, String> cpHashes, Map<String, String> webHashes, InputStream in, Transaction transaction) {
        BufferedReader reader = null;
        String line;
        // Starts true because classpath hashes come first; once a blank line flips it, it never
        // goes back, and later blank lines are just skipped.
        boolean isClasspath = true;
        
        Logger log = transaction.getLogger();
        
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while ( (line = reader.readLine()) != null) {
                log.debug(line);
                if (line.trim().length() == 0) {
                    isClasspath = false;
                    continue;
                }
                // Each data line must hold a 32-character hash, one separator character, then the
                // path. For example, a 32-character hash, a space and /WEB-INF/web.xml gives the
                // first 32 characters as the hash and the path from index 33 on. A repeated path
                // overwrites the earlier hash.
                String hash = line.substring(0, 32);
                String filename = line.substring(33);
                if (isClasspath) {
                    cpHashes.put(filename, hash);
                }
                else {
                    webHashes.put(filename, hash);
                }
            }
        }
        catch(IOException e) {
            throw new RemotingException(RemotingException.ErrorCode.ERR_IO_EXCEPTION, "Error reading server response", e);
        }
        finally {
            IoUtil.closeStream(reader);
        }
    }
    
    /**
     * Build up list of files to sync by comparing hashes
     * The list contains files that are new or modified and, if deleting on sync
     * is enabled, remote files that no longer exist locally
     *
     * @return syncList
     */
    private static Map<String, RebelAction> buildSyncList(Map<String, String> cpHashes, Map<String, String> webHashes, Transaction transaction) {
        Map<String, RebelFile> localFiles = transaction.getProject().getManagedFiles();
        transaction.getLogger().debug("Local files: " + localFiles.keySet() );       
        Map<String, RebelAction> syncList = new HashMap<String, RebelAction>();
        
        Map<String, String> hashCache = transaction.getProject().getHashCache(transaction.getUrl());
        // The cache for this URL is rebuilt on every run, so it ends up with the local hash of
        // each managed file, unchanged ones included, keyed by source path.
        hashCache.clear();
        
        // loop through all local resources
        for (Map.Entry<String, RebelFile> entry : localFiles.entrySet()) {
            RebelFile localFile = entry.getValue();
            String localHash = localFile.getSource().getHash();
            hashCache.put(localFile.getSource().getPath(), localHash);
            
            Map<String, String> remoteHashes = (localFile.resType == ResType.classpath ? cpHashes : webHashes);
            // remove rather than get: after the loop each map holds only remote paths with no
            // local counterpart, which the deletion step relies on, so that step must run after
            // this loop.
            String remoteHash = remoteHashes.remove(localFile.remotePath);

            // Equal hashes add nothing; a missing remote hash means the server lacks the file, so
            // it is sent as added.
            if (remoteHash != null) {
                // compare hashes
                if (!localHash.equals(remoteHash)) {
                    transaction.getLogger().debug("Changed file: " + localFile.remotePath + "; local: " + localHash + " remote: " + remoteHash);
                    syncList.put(entry.getKey(), new RebelAction(localFile, OpType.fileModified));
                }
            }
            else {
                transaction.getLogger().debug("new file:" + localFile.remotePath);
                syncList.put(entry.getKey(), new RebelAction(localFile, OpType.fileAdded));
            }
        }
        Configuration conf = transaction.getProject().getConf();

        if (transaction.getProject().getDeleteFilesOnSync()) {
            // The count returned by the classpath pass seeds the web pass so delete keys stay
            // distinct: two classpath deletions use #del0 and #del1 and return 2, so web deletions
            // start at #del2.
            int removeCount = addRemovedFiles(syncList, cpHashes, ResType.classpath, conf, 0, transaction.getLogger());
            addRemovedFiles(syncList, webHashes, ResType.web, conf, removeCount, transaction.getLogger());
        }

        return syncList;
    }
    
    /**
     * Look for files that are in remote server but do not exist locally
     * @return int counter for map keys
     */
    private static int addRemovedFiles(Map<String, RebelAction> syncList, Map<String, String> hashes, ResType resType, Configuration conf, int keyCount, Logger log) {
        log.debug("Add removable files(" + resType + ")");
        for (String path : hashes.keySet()) {
            // Only leftovers that the configuration treats as managed for this type are deleted;
            // other server files are left alone.
            if (conf.isManagedResource(path, resType)) {
                log.debug("Mark for deletion: " + path);
                // A deletion has no local source, so the file carries a null source and only the
                // remote path and type.
                RebelFile rebelFile = new RebelFile(null, path, resType);
                syncList.put("#del" + keyCount++, new RebelAction(rebelFile, OpType.fileDeleted));
            }            
        }
        return keyCount;
    }
}
