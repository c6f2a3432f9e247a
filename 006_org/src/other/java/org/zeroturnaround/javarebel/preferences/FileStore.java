/*
 * Caches a string-to-bytes map that is persisted in one deflated file, and runs every read, clear
 * and transaction under a lock on a sibling ".lock" file. Within the process it also holds the
 * object monitor. Each run takes the lock shared for reads and exclusive for writes, and reloads
 * the file only when its modification time is newer than the last read. It then lets a
 * FileTransaction act on the cached map and writes the file when the transaction reports a change.
 * A write first renames the file to a ".old" backup and deletes that backup once the new content
 * is in place, so a leftover backup marks an interrupted write and is restored on the next run.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileStore {
  static { // Preload the classes necessary in runTransaction
    ensureClassInitialized();
    Lock.ensureClassInitialized();
    new DeflaterOutputStream(new ByteArrayOutputStream());
  }

  public static class FileStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FileStoreException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * When the rebel.enable_test_hacks system property is "true", any lock held longer than three
   * seconds prints a stack trace.
   */
  private static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));

  private final File file;
  private final File lockFile;
  private final File backupFile;

  private final RetryFS withRetry = new RetryFS();

  /**
   * Cached contents and the modification time they were read at; both change only inside the
   * synchronized runTransaction.
   */
  private Map<String, byte[]> data = new HashMap<String, byte[]>();
  private long lastRead = 0L;

  public FileStore(File file) {
    this.file = file.getAbsoluteFile();
    this.lockFile = new File(file.getAbsolutePath() + ".lock");
    this.backupFile = new File(file.getAbsolutePath() + ".old");
  }

  public Map<String, byte[]> read() throws FileStoreException {
    // Copies the cache so callers never hold the map that later runs replace or mutate; returning
    // false skips the commit.
    final Map<String, byte[]> copy = new HashMap<String, byte[]>();
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        copy.putAll(data);
        return false;
      }
    }, true);
    return copy;
  }

  public void clear() throws FileStoreException {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        // Returning true commits, which writes an empty byte array because marshal produces
        // nothing for an empty map.
        data.clear();
        return true;
      }
    }, false);
  }

  public void runTransaction(final PreferencesTransaction transaction) throws FileStoreException, PreferencesTransaction.TransactionAbortedException {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        // apply works on its own copy, so an abort thrown here leaves the cache unchanged, and an
        // unchanged result skips the write.
        Map<String, byte[]> result = transaction.apply(data);
        if(areEqual(result, data)) return false;
        data.clear();
        data.putAll(result);
        return true;
      }
    }, false);
  }

  @SuppressWarnings("null")
  private static boolean areEqual(Map<String, byte[]> m1, Map<String, byte[]> m2) {
    if(!m1.keySet().equals(m2.keySet()))
      return false;

    for (Map.Entry<String, byte[]> e1: m1.entrySet()) {
      byte[] v1 = e1.getValue();
      byte[] v2 = m2.get(e1.getKey());

      if (!java.util.Arrays.equals(v1, v2))
        return false;
    }
    return true;
  }

  /**
   * The synchronized modifier orders threads of this process on the shared cache, while the file
   * lock orders separate processes.
   */
  private synchronized void runTransaction(final FileTransaction transaction, final boolean readOnly) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        try {
          writeTraceInfo();
          Lock lock = new Lock(lockFile, readOnly);
          long lockedStart = System.nanoTime();
          try {
            // A false result means a backup has to be restored, which only a writer may do, so the
            // shared lock is upgraded and the reload is repeated in write mode.
            if(!update(readOnly)) {
              // makeExclusive releases the shared lock before it takes the exclusive one, so
              // another process may write in that gap; the following update reloads any such
              // change.
              lock.makeExclusive();
              update(false);
            }
            boolean shouldCommit = transaction.execute(data);
            if (shouldCommit)
              commit();
          }
          finally {
            // Closing the file handle also releases the lock held on its channel.
            lock.close();
            long lockedDuration = System.nanoTime() - lockedStart;
            if (TEST_MODE && lockedDuration / 1000000 > 3000) {
              new Throwable("FileStore locked for " + (lockedDuration / 1000000) + "ms").printStackTrace();
            }
            FileStoreStats.recordLock(lockedDuration);
          }
          return null;
        }
        catch (PreferencesTransaction.TransactionAbortedException e) {
          throw e;
        }
        catch (Exception e) {
          throw new FileStoreException(e);
        }        
      }
    });    
  }

  /**
   * Reloads data from the file if it changed. If a backup exists, the file is
   * first restored from it; in read-only mode false is returned instead.
   *
   * @return false if the backup must be restored under an exclusive lock
   */
  private boolean update(boolean readOnly) throws Exception {
    if (backupFile.exists()) { // There was an interruption during sync, recover from backup
      if (readOnly) return false;
      // A file that sits next to a backup comes from the interrupted write, so it is deleted to
      // let the backup be renamed back.
      if (file.exists() && !withRetry.delete(file))
        throw new IOException("failed to delete stale " + file);
      if (!withRetry.renameTo(backupFile, file))
        throw new IOException("failed to restore from " + backupFile);
    }
    if (!file.exists()) {
      data = new HashMap<String, byte[]>();
      lastRead = 0L;
      return true;
    }
    else if (file.lastModified() <= lastRead) {
      return true;
    }
    else {
      byte[] fileContents = withRetry.read(file);
      try {
        data = unmarshal(fileContents);
        lastRead = file.lastModified();
      }
      catch (Exception e) { // Deserialization problem, delete the file
        LoggerFactory.getLogger("Filestore")
            .error("Deleting corrupt file store " + file, e);
        if (file.exists() && !withRetry.delete(file))
          throw new IOException("failed to delete corrupt " + file);
        data = new HashMap<String, byte[]>();
        lastRead = 0L;
      }
      return true;
    }
  }

  private void commit() throws Exception {
    // The map is marshalled before any rename, so a serialization failure leaves both the file and
    // the backup untouched.
    byte[] marshalled = marshal(data);
    if (backupFile.exists()) throw new IllegalStateException(file + " out of sync");
    if (file.exists()) {
      if (!withRetry.renameTo(file, backupFile))
        throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");
    }
    withRetry.write(file, marshalled);
    // Move the modification time a second forward so the change is seen as newer
    file.setLastModified(file.lastModified() + 1000);
    // Recording the bumped time lets the next update skip rereading the file this instance has
    // just written.
    lastRead = file.lastModified();
    // Deleting the backup last marks the write as complete; if the process stops before this
    // point, the backup is kept for recovery.
    if (backupFile.exists() && !withRetry.delete(backupFile))
      throw new IOException("failed to clear backup");
  }

  /**
   * Writes each entry with a non-null value as a 4-byte big-endian key length, the UTF-8 key, a
   * 4-byte value length and the value, then deflates the whole buffer. For example, key "ab" with
   * a 3-byte value gives 4+2+4+3 = 13 bytes before compression.
   */
  private static byte[] marshal(Map<String,byte[]> data) throws IOException {
    ByteBuffer intBuf = ByteBuffer.allocate(4);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> e: data.entrySet()) {
      if(e.getValue() == null) continue;
      byte[] keyBytes = e.getKey().getBytes("UTF-8");
      intBuf.clear();
      bos.write(intBuf.putInt(keyBytes.length).array());
      bos.write(keyBytes);
      byte[] valueBytes= e.getValue();
      intBuf.clear();
      bos.write(intBuf.putInt(valueBytes.length).array());
      bos.write(valueBytes);      
    }
    // An empty map yields an empty file rather than a deflate stream, which matches the
    // empty-buffer case in unmarshal.
    if (bos.size() == 0)
      return new byte[0];
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
    deflater.write(bos.toByteArray());
    deflater.close();
    return compressed.toByteArray();
  }

  private Map<String, byte[]> unmarshal(byte[] buffer) throws IOException {
    if (buffer.length == 0) return new HashMap<String,byte[]>();
    InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));
    ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
    copy(in, decompressed);
    ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());
    Map<String, byte[]> map = new HashMap<String, byte[]>();
    while (dbuf.hasRemaining()) {
      // Reads entries until the buffer is used up; truncated data throws from getInt or get, and
      // update then treats the file as corrupt.
      byte[] key = new byte[dbuf.getInt()];
      dbuf.get(key);
      byte[] value = new byte[dbuf.getInt()];
      dbuf.get(value);
      map.put(new String(key, "UTF-8"), value);
    }
    return map;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    // Copies in 4096-byte chunks until the end of the stream.
    byte [] bytes = new byte[0x1000];
    int read;
    while ((read = in.read(bytes)) != -1) {
      out.write(bytes, 0, read);
    }
  }
  
  private interface FileTransaction {
    /**
     * Returns true when the data was changed and must be written.
     */
    public boolean execute(Map<String, byte[]> data);
  }

  /**
   * Repeats file system operations a configurable number of times before giving up.
   */
  private static class RetryFS {
    /**
     * The wait between attempts and the attempt count come from system properties and default to
     * 50 ms and 5.
     */
    private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));
    private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));

    public byte[] read(final File file) throws Exception {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          // Cleared on each attempt so that bytes from a failed partial read are not kept.
          baos.reset();
          InputStream is = new FileInputStream(file);
          try {
            copy(is, baos);
          }
          finally {
            is.close();
          }
          return true;
        }
      });
      return baos.toByteArray();
    }

    public void write(final File file, final byte[] data) throws Exception {
      runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          OutputStream os = new FileOutputStream(file);
          try {
            os.write(data);
          }
          finally {
            os.close();
          }
          return true;
        }
      });
    }

    public boolean delete(final File file) throws Exception {
      return runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          return file.delete();
        }
      });
    }

    public boolean renameTo(final File from, final File to) throws Exception {
      return runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          return from.renameTo(to);
        }
      });
    }

    private abstract class Repeatable {
      Exception exception;
      abstract boolean run() throws Exception;
    }

    /**
     * Runs up to RETRIES attempts, sleeping WAIT_MS before each attempt after the first, and
     * returns true on the first success. With the defaults that is 5 attempts and at most 4 × 50 =
     * 200 ms of waiting. A false result is retried as well, such as a delete that fails. After the
     * last attempt, its exception is thrown if there was one; otherwise false is returned.
     */
    private boolean runWithRetry(Repeatable repeatable) throws Exception {
      for (int i = 0; i < RETRIES; i++) {
        if (i != 0) {
          LoggerFactory.getLogger("Filestore") .info("FileStore retry #" + i, new Throwable("STACKTRACE"));
          Thread.sleep(WAIT_MS);
        }
        try {
          // Reset on each attempt so that only an exception from the final attempt is rethrown.
          repeatable.exception = null;
          if (repeatable.run())
            return true;
        }
        catch (Exception e) {
          repeatable.exception = e;
        }
      }
      if (repeatable.exception != null)
        throw repeatable.exception;
      return false;
    }
  }


  /**
   * Wraps a RandomAccessFile on the lock file and a FileLock covering its whole range, either
   * shared or exclusive.
   */
  private static class Lock implements Closeable {
    private final RandomAccessFile lockFileHandle;
    private FileLock lock;

    @SuppressWarnings("resource")
    Lock(File lockFile, boolean shared) throws IOException {
      // Creates any missing parent directories so that opening in "rw" mode can create the lock
      // file.
      if (!lockFile.exists())
        lockFile.getParentFile().mkdirs();
      lockFileHandle = new RandomAccessFile(lockFile, "rw");
      try {
        lock = lockFileHandle.getChannel().lock(0, Long.MAX_VALUE, shared);
      }
      catch (IOException e) {
        // Closing the handle here keeps it from leaking when locking throws.
        lockFileHandle.close();
        throw e;
      }
    }

    void makeExclusive() throws IOException {
      if (lock.isShared()) {
        lock.release();
        lock = lockFileHandle.getChannel().lock(0, Long.MAX_VALUE, false);
      }
    }

    public void close() throws IOException {
      lockFileHandle.close();
    }

    static void ensureClassInitialized() {}
  }

  private void writeTraceInfo() {
    Logger log = LoggerFactory.getLogger("Filestore");
    if (log.isTraceEnabled()) {
      log.trace("FileStore paths: "
          + getTraceInfo(file.getParentFile()) + getTraceInfo(file) + getTraceInfo(lockFile) + getTraceInfo(backupFile));
    }
  }

  private String getTraceInfo(File file) {
    return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;",
        file.getPath(), file.isDirectory(), file.isFile(), file.canRead(), file.canWrite(), file.length());
  }

  public static void ensureClassInitialized() { }
}
