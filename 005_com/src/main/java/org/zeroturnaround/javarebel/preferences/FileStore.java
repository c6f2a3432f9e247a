/*
 * A file-backed map from string keys to byte arrays that several threads and processes can share,
 * with a ".lock" sibling file for locking and a ".old" sibling as a backup during writes. Every
 * public operation goes through the private synchronized runTransaction. It takes an OS lock on
 * the lock file (shared for reads, exclusive otherwise), calls update to reload the cached map if
 * the file changed, runs a MapTransformation on it, and calls commit only when the transformation
 * reports a change. Commit renames the file to ".old", writes deflate-compressed contents and
 * deletes ".old"; a leftover ".old" seen by update is restored. RetryFS retries all file
 * operations.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileStore {

  /**
   * Read once when the class initializes; it turns on the debug log, lock-wait watching and
   * slow-lock stack traces.
   */
  private static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));

  static {
    // Loads and initializes Lock and the deflate classes when FileStore itself initializes, rather
    // than at their first use inside a transaction.
    Lock.ensureClassInitialized();
    new DeflaterOutputStream(new ByteArrayOutputStream());
  }

  private final File file;
  private final File lockFile;
  private final File backupFile;
  private final RetryFS withRetry = new RetryFS();

  /**
   * Cached contents of the file; update replaces it and transformations change it in place, always
   * under the lock inside runTransaction.
   */
  private Map<String, byte[]> data = new HashMap<String, byte[]>();
  /**
   * Modification time of the file at the last load or commit; 0 forces the next update to re-read
   * the file.
   */
  private long lastRead = 0;

  public FileStore(File file) {
    // For a file "prefs" the siblings are "prefs.lock" and "prefs.old", all absolute.
    this.file = file.getAbsoluteFile();
    lockFile = new File(file.getAbsolutePath() + ".lock");
    backupFile = new File(file.getAbsolutePath() + ".old");
    if (TEST_MODE) {
      new File(lockFile.getParentFile(), "filestore.log").delete();
      // Deletes the dated debug logs from 3 to 6 days back (i = 3, 4, 5, 6), plus the undated log.
      for (int i = 3; i < 7; i++) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -i);
        String filestoreLogName = "filestore.log-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime());
        new File(lockFile.getParentFile(), filestoreLogName).delete();
      }
    }
  }

  /**
   * Runs with a shared lock and returns false, so it never commits; the caller gets a separate
   * HashMap, not the cached one.
   */
  public Map<String, byte[]> read() throws FileStoreException {
    final Map<String, byte[]> copy = new HashMap<String, byte[]>();
    runTransaction(new MapTransformation() {

      public boolean execute(Map<String, byte[]> data) {
        copy.putAll(data);
        return false;
      }
    }, true);

    return copy;
  }

  /**
   * Commits an empty map, which marshal writes as a zero-length file.
   */
  public void clear() throws FileStoreException {
    runTransaction(new MapTransformation() {

      public boolean execute(Map<String, byte[]> data) {
        data.clear();
        return true;
      }
    }, false);
  }

  /**
   * Whatever apply throws, including TransactionAbortedException, leaves this method before
   * anything is committed.
   */
  public void runTransaction(final PreferencesTransaction transaction) throws FileStoreException, PreferencesTransaction.TransactionAbortedException {
    runTransaction(new MapTransformation() {

      public boolean execute(Map<String, byte[]> data) {
        Map<String, byte[]> result = transaction.apply(data);
        // A result with the same keys and equal byte contents skips the write; otherwise the
        // cached map is refilled in place so data keeps pointing at the same object.
        if (areEqual(result, data)) {
          return false;
        } else {
          data.clear();
          data.putAll(result);
          return true;
        }
      }
    }, false);
  }

  /**
   * Keys are compared as sets first, so m2.get returns a missing value only when the key maps to
   * null in both maps, and Arrays.equals treats two nulls as equal.
   */
  private static boolean areEqual(Map<String, byte[]> m1, Map<String, byte[]> m2) {
    if (!m1.keySet().equals(m2.keySet())) return false;

    for (Map.Entry<String, byte[]> e1 : m1.entrySet()) {
      byte[] v1 = e1.getValue();
      byte[] v2 = m2.get(e1.getKey());
      if (!Arrays.equals(v1, v2)) return false;
    }
    return true;
  }

  /**
   * The synchronized keyword orders threads within this JVM, while the file lock orders processes.
   */
  private synchronized void runTransaction(final MapTransformation transformation, final boolean readOnly) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {

        try {
          writeTraceInfo();
          Lock lock = new Lock(lockFile, readOnly);
          long t = System.nanoTime();

          try {
            // update returns false only for a read-only call that finds a backup. The lock is then
            // upgraded so the backup can be restored. makeExclusive releases the shared lock
            // before taking the exclusive one, so another process may commit in between;
            // update(false) then reads whatever is on disk.
            if (!update(readOnly)) {
              lock.makeExclusive();
              update(false);
            }
            boolean shouldCommit = transformation.execute(data);
            if (shouldCommit) {
              try {
                commit();
              } catch (Exception e) {
                // force the next transaction to re-read the file
                lastRead = 0;
                throw e;
              }
            }
          } finally {
            // Closing the RandomAccessFile also releases the FileLock taken on its channel.
            lock.close();

            // The measured time covers reload, transformation and commit; in test mode a stack
            // trace is printed when it exceeds 3000 ms.
            long tt = System.nanoTime() - t;
            if (TEST_MODE && tt / 1000000 > 3000) {
              new Throwable("FileStore locked for " + (tt / 1000000) + "ms").printStackTrace();
            }
            FileStoreStats.recordLock(tt);
          }
          return null;
        } catch (PreferencesTransaction.TransactionAbortedException e) {
          throw e;
        } catch (Exception e) {
          throw new FileStoreException(e);
        }

      }
    });

  }

  /**
   * A backup means a commit stopped before finishing, so any half-written file is deleted and the
   * backup renamed back before reading.
   */
  private boolean update(boolean readOnly) throws Exception {
    if (backupFile.exists()) {
      if (readOnly) return false;

      if (file.exists() && !withRetry.delete(file)) throw new IOException("failed to delete stale " + file);
      if (!withRetry.renameTo(backupFile, file)) throw new IOException("failed to restore from " + backupFile);
    }

    if (!file.exists()) {
      data = new HashMap<String, byte[]>();
      lastRead = 0;
      return true;
    } else if (file.lastModified() <= lastRead) {
      return true;
    }

    // lastRead is set only after parsing succeeds, so a failed parse never marks the file as read.
    byte[] fileContents = withRetry.read(file);
    try {
      data = unmarshal(fileContents);
      lastRead = file.lastModified();
    } catch (Exception e) {
      //if preferences file is corrupted for some reason, delete it and start fresh
      org.slf4j.LoggerFactory.getLogger("Filestore").error("Deleting corrupt file store " + file, e);
      // A corrupt file is removed and the cache emptied, so the next commit rewrites it from
      // scratch.
      if (file.exists() && !withRetry.delete(file)) throw new IOException("failed to delete corrupt " + file);
      data = new HashMap<String, byte[]>();
      lastRead = 0;
    }

    return true;
  }

  /**
   * Marshalling happens before any file is touched, so an encoding failure leaves both files as
   * they were.
   */
  private void commit() throws Exception {
    byte[] marshalled = marshal(data);

    // update has already restored any backup under this lock, so a backup here ends the commit
    // with an error.
    if (backupFile.exists()) throw new IllegalStateException(file + " out of sync");
    // Keeps the previous contents as ".old" until the new file is fully written; with no file
    // there is nothing to keep.
    if (file.exists() && !withRetry.renameTo(file, backupFile))
      throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");

    withRetry.write(file, marshalled);

    // Forces the timestamp to move forward: with lastRead 5000 and a written mtime of 5000, the
    // file gets 6000. Other processes holding lastRead 5000 then see a newer file even when the
    // filesystem has coarse timestamps.
    file.setLastModified(Math.max(file.lastModified(), lastRead) + 1000L);
    lastRead = file.lastModified();

    // Deleting the backup is what marks the commit as complete.
    if (backupFile.exists() && !withRetry.delete(backupFile)) throw new IOException("failed to clear backup");
  }

  /**
   * Each entry is a 4-byte big-endian key length, the UTF-8 key, a 4-byte value length and the
   * value, and the whole stream is deflated. Key "a" with value {7} gives 00 00 00 01 61 00 00 00
   * 01 07 before compression. Entries with null values are skipped, so their keys are absent after
   * the next reload.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer intBuf = ByteBuffer.allocate(4);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    for (Map.Entry<String, byte[]> e : data.entrySet()) {
      if (e.getValue() == null) continue;

      byte[] keyBytes = e.getKey().getBytes("UTF-8");
      // clear resets the position so putInt writes at index 0, and array() returns exactly those
      // four bytes.
      intBuf.clear();
      intBuf.putInt(keyBytes.length);
      bos.write(intBuf.array());
      bos.write(keyBytes);

      byte[] valueBytes = e.getValue();
      intBuf.clear();
      intBuf.putInt(valueBytes.length);
      bos.write(intBuf.array());
      bos.write(valueBytes);
    }

    // An empty map is stored as zero bytes, not as a deflate stream; unmarshal checks for this
    // case first.
    if (bos.size() == 0) return new byte[0];

    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);

    deflater.write(bos.toByteArray());
    deflater.close();
    return compressed.toByteArray();
  }

  /**
   * Truncated data makes getInt or get throw, and a negative length makes the array allocation
   * throw; update treats any of these as a corrupt file.
   */
  private Map<String, byte[]> unmarshal(byte[] buffer) throws IOException {
    if (buffer.length == 0) return new HashMap<String, byte[]>();

    InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));

    ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
    copy(in, decompressed);

    ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());
    Map<String, byte[]> map = new HashMap<String, byte[]>();

    while (dbuf.hasRemaining()) {
      byte[] key = new byte[dbuf.getInt()];
      dbuf.get(key);

      byte[] value = new byte[dbuf.getInt()];
      dbuf.get(value);
      map.put(new String(key, "UTF-8"), value);
    }
    return map;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  /**
   * Logs path, type, permissions and length for the parent directory, the file, the lock file and
   * the backup, at trace level only.
   */
  private void writeTraceInfo() {
    Logger log = LoggerFactory.getLogger("Filestore");
    if (log.isTraceEnabled()) {
      log.trace("FileStore paths: " + getTraceInfo(file.getParentFile())
                + getTraceInfo(file)
                + getTraceInfo(lockFile)
                + getTraceInfo(backupFile));
    }
  }

  private String getTraceInfo(File file) {
    return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;",
                         file.getPath(),
                         file.isDirectory(),
                         file.isFile(),
                         file.canRead(),
                         file.canWrite(),
                         file.length());
  }

  /**
   * Holds an OS lock on the whole lock file through a read-write RandomAccessFile. The lock is
   * released when the handle closes.
   */
  private static class Lock implements Closeable {

    /**
     * The date is fixed when Lock initializes, so a process keeps appending to that day's log for
     * its whole lifetime.
     */
    private static String filestoreLogName = "filestore.log-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

    private final RandomAccessFile lockFileHandle;
    private FileLock lock;

    private final File debugLog;

    /**
     * In test mode only the first lock taken in this JVM logs the VM arguments and registers a
     * shutdown hook that logs "shutdown".
     */
    private volatile static boolean first = true;

    Lock(final File lockFile, boolean shared) throws IOException {
      if (!lockFile.exists()) {
        // Creates the parent directories so that "rw" mode can create the lock file.
        lockFile.getParentFile().mkdirs();
      }
      debugLog = new File(lockFile.getParentFile(), filestoreLogName);
      lockFileHandle = new RandomAccessFile(lockFile, "rw");

      try {
        if (TEST_MODE && first) {
          first = false;

          debug("first lock " + getVmArguments());

          AccessController.doPrivileged(
            new PrivilegedAction<Void>() {

              public Void run() {
                Runtime.getRuntime().addShutdownHook(new Thread() {

                  @Override
                  public void run() {
                    debug("shutdown");
                  }
                });
                return null;
              }
            });
        }
        debug("start lock shared=" + shared);
        // In test mode a watcher logs lslocks output every 5 seconds while this call is blocked,
        // and it is stopped whether locking succeeds or fails.
        LockWatcher lw = TEST_MODE ? new LockWatcher() : null;
        try {
          // The range from 0 to Long.MAX_VALUE covers the file whatever its length, and the call
          // blocks until the lock is granted.
          lock = lockFileHandle.getChannel().lock(0, Long.MAX_VALUE, shared);
        } finally {
          if (lw != null) lw.stop();
        }
        debug("done lock", true);
      } catch (IOException e) {
        // The handle is closed before rethrowing because no Lock object exists for the caller to
        // close.
        lockFileHandle.close();
        throw e;
      }
    }

    /**
     * Does nothing when the lock is already exclusive.
     */
    void makeExclusive() throws IOException {
      if (lock.isShared()) {
        lock.release();
        debug("start make exclusive");
        lock = lockFileHandle.getChannel().lock(0, Long.MAX_VALUE, false);
        debug("done make exclusive");
      }
    }

    public void close() throws IOException {
      debug("close");
      lockFileHandle.close();
      debug("done close");
    }

    /**
     * Calling this empty method forces Lock and its static fields to initialize.
     */
    static void ensureClassInitialized() {}

    private void debug(String s) {
      debug(s, false);
    }

    class LockWatcher implements Runnable {
      final Thread thread = new Thread(this);

      LockWatcher() {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
          public Void run() {
            thread.start();
            return null;
          }
        });
      }

      /**
       * An interrupt that arrives while lslocks output is being read leaves the flag set, so the
       * next sleep throws at once and the loop ends. An IOException, for example when lslocks
       * cannot be started, also ends it.
       */
      public void run() {
        try {
          while (true) {
            Thread.sleep(5000);

            ProcessBuilder pb = new ProcessBuilder("lslocks");
            pb.redirectErrorStream(true);
            Process p = pb.start();

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(p.getInputStream())));
            String line = null;
            while ((line = reader.readLine()) != null) {
              sb.append(line).append("\n");
            }
            debug("waiting for lock, lslocks output is\n" + sb.toString());
          }
        } catch (IOException e) {
          return;
        } catch (InterruptedException e) {
          return;
        }
      }

      void stop() {
        thread.interrupt();
      }
    }

    /**
     * Tries the IBM VM argument list by reflection and falls back to RuntimeMXBean. Tokens not
     * starting with "-" are glued to the previous one: ["-Dx=a", "b", "-Xmx1g"] becomes ["-Dx=a
     * b", "-Xmx1g"]. A leading token with no dash becomes " b".
     */
    public static List<String> getVmArguments() {
      List<String> lst;
      try {
        Class<?> vm = Class.forName("com.ibm.oti.vm.VM");
        Method getVMArgs = vm.getDeclaredMethod("getVMArgs");
        String[] args = (String[]) getVMArgs.invoke(null);
        lst = Arrays.asList(args);
      } catch (Exception ignored) {
        lst = AccessController.doPrivileged(new PrivilegedAction<List<String>>() {
          public List<String> run() {
            RuntimeMXBean rmBean = ManagementFactory.getRuntimeMXBean();
            return rmBean.getInputArguments();
          }
        });
      }
      //We should not trust the jvm params parsing on each type of JVM
      //So lets just take it one by one, but join the parts
      //which is lost because of wrong parsing on different jvms
      //So glue everything together that seems like a part of a parameter
      ArrayList<String> vmArgs = new ArrayList<String>();
      StringBuilder prev = new StringBuilder();
      for (String s : lst) {
        if (s.startsWith("-")) {
          if (prev.length() > 0) {
            vmArgs.add(prev.toString());
          }
          prev = new StringBuilder(s);
        } else {
          //So this string does not start with a '-'
          //We should not add a new element but add this string to a previous
          prev.append(' ').append(s);
        }
      }
      if (prev.length() > 0) {
        vmArgs.add(prev.toString());
      }

      return vmArgs;
    }

    /**
     * Appends a timestamped line with the process id to the dated log, with the caller's stack
     * when requested; write errors are ignored.
     */
    private void debug(String s, boolean stack) {
      if (!TEST_MODE) return;
      FileWriter fw = null;
      try {
        fw = new FileWriter(debugLog, true);
        String stackString = null;
        if (stack) {
          Exception e = new Exception();
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          stackString = sw.toString();
        }
        fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()) + " [" + IdHolder.id + "] " + s + ((stackString != null) ? "  "
                                                                                                                                                 + stackString : "") + "\n");
      } catch (IOException e) {
        // ignore
      } finally {
        if (fw != null) try {
          fw.close();
        } catch (IOException e) {}
      }
    }

    /**
     * The id is computed on first access to IdHolder, not when Lock initializes.
     */
    static class IdHolder {
      static final String id = getPid();

      /**
       * Uses the IBM getProcessId when present, else the runtime name up to the first '@', or the
       * whole name if it has none. A missing class is expected and not logged.
       */
      private static String getPid() {
        try {
          Class<?> vm = getIbmIPCClass();
          Method m = vm.getDeclaredMethod("getProcessId");
          m.setAccessible(true);
          return m.invoke(null).toString();
        } catch (Exception e) {
          if (!(e instanceof ClassNotFoundException))
            org.slf4j.LoggerFactory.getLogger("Filestore").error("unexpected filestore exception", e);
          String s = ManagementFactory.getRuntimeMXBean().getName();
          int i = s.indexOf('@');
          if (i != -1)
            s = s.substring(0, i);
          return s;
        }
      }
    }

    /**
     * Tries the two IBM attach class names in order; the second one's ClassNotFoundException
     * reaches the caller.
     */
    private static Class<?> getIbmIPCClass() throws ClassNotFoundException {
      try {
        return Class.forName("com.ibm.tools.attach.target.IPC");
      } catch (ClassNotFoundException e) {
        return Class.forName("com.ibm.tools.attach.javaSE.IPC");
      }
    }

  }

  public static class FileStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileStoreException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Changes the given map in place and returns true when the result must be written to disk.
   */
  private interface MapTransformation {

    boolean execute(Map<String, byte[]> data);
  }

  private static class RetryFS {

    /**
     * Both are read once from system properties, with defaults of 50 ms and 5 attempts; a
     * non-numeric value makes class initialization fail.
     */
    private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));
    private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));

    public byte[] read(final File file) throws Exception {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      runWithRetry(new Repeatable() {

        @Override
        boolean run() throws Exception {
          // Discards bytes from a failed earlier attempt so the result holds one complete read.
          baos.reset();
          InputStream is = new FileInputStream(file);
          try {
            copy(is, baos);
          } finally {
            is.close();
          }
          return true;
        }
      });

      return baos.toByteArray();
    }

    public void write(final File file, final byte[] data) throws Exception {
      runWithRetry(new Repeatable() {

        @Override
        boolean run() throws Exception {
          // Each attempt reopens and truncates the file, so a retry rewrites it from the start.
          OutputStream os = new FileOutputStream(file);
          try {
            os.write(data);
          } finally {
            os.close();
          }
          return true;
        }
      });
    }

    /**
     * Returns false, without an exception, when every attempt returns false.
     */
    public boolean delete(final File file) throws Exception {
      return runWithRetry(new Repeatable() {

        @Override
        boolean run() throws Exception {
          return file.delete();
        }
      });
    }

    public boolean renameTo(final File from, final File to) throws Exception {
      return runWithRetry(new Repeatable() {

        @Override
        boolean run() throws Exception {
          return from.renameTo(to);
        }
      });
    }

    private abstract class Repeatable {

      /**
       * Holds the exception from the current attempt only; runWithRetry resets it before each try.
       */
      Exception exception;

      abstract boolean run() throws Exception;
    }

    /**
     * Makes up to RETRIES attempts, logging and sleeping WAIT_MS before each retry; with the
     * defaults that is 5 attempts and 200 ms of waiting. Only the last attempt's exception is
     * thrown, so if earlier attempts threw and the last returned false, the result is false. With
     * RETRIES of 0 or less nothing runs and false is returned.
     */
    private boolean runWithRetry(Repeatable repeatable) throws Exception {
      for (int i = 0; i < RETRIES; i++) {
        if (i != 0) {
          org.slf4j.LoggerFactory.getLogger("Filestore").info("FileStore retry #" + i, new Throwable("STACKTRACE"));
          Thread.sleep(WAIT_MS);
        }
        try {
          repeatable.exception = null;
          if (repeatable.run()) return true;
        } catch (Exception e) {
          repeatable.exception = e;
        }
      }
      if (repeatable.exception != null) throw repeatable.exception;
      return false;
    }
  }
}
