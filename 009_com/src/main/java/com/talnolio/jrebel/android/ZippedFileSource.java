/*
 * Supplies a zip entry whose content is the given file packed into its own single-entry zip under
 * entryName. The inner archive is built on a background daemon thread and streamed through a pipe,
 * so it is never held in memory or written to disk. getEntry describes the outer entry at path,
 * and closing the returned stream cancels the background task.
 */
package com.talnolio.jrebel.android;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipEntrySource;

public class ZippedFileSource implements ZipEntrySource {
  private static final Logger logger = LoggerFactory.getLogger(ZippedFileSource.class);
  
  private final String path;
  private final File file;
  private final String entryName;

  public ZippedFileSource(String path, File file, String entryName) {
    this.path = path;
    this.file = file;
    this.entryName = entryName;
  }

  public String getPath() {
    return path;
  }

  public ZipEntry getEntry() {
    ZipEntry entry = new ZipEntry(path);
    // Size is set only for regular files and is the raw file length; the time comes from
    // lastModified.
    if (!file.isDirectory()) {
      entry.setSize(file.length());
    }
    entry.setTime(file.lastModified());
    return entry;
  }

  /**
   * Returns an InputStream for reading the contents of the given file entry.
   */
  public InputStream getInputStream() throws IOException {
  	// A directory has no content, so callers get null instead of a stream.
  	if (file.isDirectory())
  		return null;
  	
    final PipedInputStream in = new PipedInputStream();
    final PipedOutputStream pipeOut = new PipedOutputStream(in); 
    
    final ExecutorService service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "ZippedFileSource");
        t.setDaemon(true);
        return t;
      }
    });
    // The pipe buffer is bounded, so this writer blocks until the reader consumes data; the reader
    // must keep reading or close the stream.
    final Future<?> future = service.submit(new Runnable() {
      @Override
      public void run() {
        final OutputStream out = pipeOut;
        logger.debug("Started zipping {}", file);
        ZipOutputStream zos = null;
        try {
          zos = new ZipOutputStream(out);
          ZipEntry entry = new ZipEntry(entryName);
          entry.setSize(file.length());
          entry.setTime(file.lastModified());
          zos.putNextEntry(entry);
          FileUtils.copyFile(file, zos);
          zos.closeEntry();
        } catch (Exception e) {
          // A failure is only logged; the finally block still closes the pipe, so the reader sees
          // end of stream with a truncated archive and no exception.
          logger.error("Failed to zip {}", file, e);
        } finally {
          IOUtils.closeQuietly(zos);
          IOUtils.closeQuietly(out);
        }
        logger.debug("Finished zipping {}", file);
      }
    });
    // shutdown lets the single thread exit once the task ends, so no executor is kept between
    // calls.
    service.shutdown();
    
    return new FilterInputStream(in) {
      @Override
      public void close() throws IOException {
        super.close();
        logger.debug("Cancelling {}", future);
        // Cancelling interrupts a writer that is still blocked on the pipe after the reader has
        // closed its end.
        future.cancel(true);
      }
    };
  }
  
  public String toString() {
    return "ZippedFileSource[" + path + ", " + file + ", " + entryName + "]";
  }

}
