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

/**
 * NB: Only maps known type of files.
 */
public class Synchronizer {

	private final static Logger log = Logger.getInstance();

	private Synchronizer() {
		// Static utility class
	}

	/**
	 * Reconciles file sets between client and server.
	 * Id est, checks all files presented in `rebel.xml`
	 * and creates a `sync` list that contains files
	 * that differ wrt hash OR were deleted locally.
	 * Additionally it will fill the hash cache for the remote URL.
	 *
	 * TODO: Sync list must be ordered somehow.
	 *       Files must be added before archives?
	 *       Can we be sure about that?
	 *
	 * @param txn
	 * @param in a stream of remote hash codes
	 * @return a list of operations which can bring remote-side to SAME state
	 * as local-side
	 */
	public static Map<String, RebelAction> synchronize(Transaction txn, InputStream in) {
		Map<String, String> fs_cp = new HashMap<String, String>();
		Map<String, String> fs_web = new HashMap<String, String>();
		readHashes(fs_cp, fs_web, in);

		log.debug("CP: " + fs_cp.toString());
		log.debug("WEB: " + fs_web.toString());

		Map<String, RebelAction> syncList = buildSyncList(fs_cp, fs_web, txn);

		return syncList;
	}

	/**
	 * Input format: a 32-char hash, one separator char, then the path. Classpath entries come
	 * first; the first blank line switches to web entries for the rest of the stream.
	 */
	private static void readHashes(Map<String, String> fs_cp, Map<String, String> fs_web, InputStream in) {
		boolean classpath = true;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String l;
			while ((l = br.readLine()) != null) {
				log.debug(l);
				if (l.trim().length() == 0) {
					classpath = false;
					// XXX File digest cannot contain spaces
					//     so whitespace must be a separator!!!
					continue;
				}
				// Each non-blank line must hold at least 33 characters, or substring throws.
				String hash = l.substring(0, 32);
				// XXX 33rd char is always space
				String path = l.substring(33);
				if (classpath) {
					fs_cp.put(path, hash);
				} else {
					fs_web.put(path, hash);
				}
			}
		} catch (IOException e) {
			throw new RemotingException(RemotingException.ErrorCode.ERR_IO_EXCEPTION, e);
		} finally {
			// Closing the reader also closes the caller's stream.
			IoUtil.closeStream(br);
		}
	}

	/**
	 * @param fs_cp file system snapshot from server (classpath)
	 * @param fs_web file system snapshot from server (web dir)
	 * @param txn
	 */
	private static Map<String, RebelAction> buildSyncList(Map<String, String> fs_cp, Map<String, String> fs_web, Transaction txn) {
		// Local server-able known files
		Map<String, RebelFile> fs_local = txn.getProject().getManagedFiles();
		log.debug("Local files: " + fs_local.keySet());

		// Build sync-list
		Map<String, RebelAction> syncList = new HashMap<String, RebelAction>();
		Map<String, String> hc = txn.getProject().getHashCache(txn.getUrl());
		// Cleared first so the cache holds only files in the current managed set.
		hc.clear();
		for (Map.Entry<String, RebelFile> localEntry : fs_local.entrySet()) {
			RebelFile localFile = localEntry.getValue();
			String localHash = localFile.getSource().getHash();
			// Fill client hashChache
			hc.put(localFile.getSource().getPath(), localHash);
			// Removing each match leaves only server-only paths in fs_cp and fs_web, which
			// addRemovedFiles turns into deletions, so this loop must run before it.
			String remoteHash = (localFile.resType == ResType.classpath) ? fs_cp.remove(localFile.remotePath) : fs_web.remove(localFile.remotePath);
			if (remoteHash != null) {
				// Equal hashes produce no action.
				if (!localHash.equals(remoteHash)) {
					log.debug("Changed file: '" + localFile.remotePath + "'; local: " + localHash + " remote: " + remoteHash);
					syncList.put(localEntry.getKey(), new RebelAction(localFile, OpType.fileModified));
				}
			} else {
				log.debug("new file: '" + localFile.remotePath + "'");
				syncList.put(localEntry.getKey(), new RebelAction(localFile, OpType.fileAdded));
			}
		}

		// Add files to be removed
		Configuration conf = txn.getProject().getConf();

		boolean deleteOnSync = txn.getProject().getDeleteFilesOnSync(txn.getRemoteServer());
		if (deleteOnSync) {
			// The index carries over between calls so "#del" keys stay unique: two classpath
			// deletions take #del0 and #del1, and web deletions start at #del2.
			int index = 0;
			index = addRemovedFiles(syncList, fs_cp, ResType.classpath, conf, index);
			addRemovedFiles(syncList, fs_web, ResType.web, conf, index);
		}

		return syncList;
	}

	private static int addRemovedFiles(Map<String, RebelAction> add, Map<String, String> fs, ResType resType, Configuration conf, int index) {
		log.debug("Add removable files(" + resType + ")");
		for (String path : fs.keySet()) {
			// Server-only paths that are not managed resources stay on the server.
			if (conf.isManagedResource(path, resType)) {
				log.debug("Mark for deletion: '" + path + "'");
				add.put("#del" + (index++), new RebelAction(new RebelFile(null, path, resType), OpType.fileDeleted));
			}
		}
		return index;
	}
}
