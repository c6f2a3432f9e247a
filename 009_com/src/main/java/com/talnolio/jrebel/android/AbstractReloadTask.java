/*
 * Builds the reload archive for a running app and posts it to that app, as steps for subclasses to
 * run in order. initWorkspace must come first, because buildBundle and cleanup both read the
 * workspace it sets. buildBundle adds a metadata entry, dexes classes into the workspace classes
 * directory, may copy a prebuilt bundle to the output path, and then writes all collected entries
 * into that zip, timing each stage into the ReloadReport. sendReload uploads the finished zip and
 * parses the JSON reply, and cleanup deletes the classes and temp directories afterwards.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.runtime.json.ReloadResult;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.util.retry.RetryException;
import com.zt.jrebel.android.service.dex.DexClassException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;

/**
 * Base of the reload tasks: builds the reload bundle (metadata, dexed classes,
 * resources) and posts it to the running app.
 * 
 * 
 * 
 */
public abstract class AbstractReloadTask implements CancellableTask {
  private static final Logger logger = LoggerFactory.getLogger(AbstractReloadTask.class);
  
  protected final AppRuntime session;
  protected final Listener tools;
  /**
   * Stays null until initWorkspace runs; volatile so a workspace set on one thread is visible to
   * the thread that builds or cleans up.
   */
  protected volatile ServiceWorkDir workspace;

  public AbstractReloadTask(AppRuntime session, Listener context) {
    this.session = session;
    this.tools = context;
  }
  
  protected final void initWorkspace() {
    workspace = session.reloadDirectoryFactory.createReloadDirectory();
  }
  
  @SneakyThrows
  protected final Path buildBundle(BuildPaths classPaths, RuntimeOptions runtimeOptions, ReloadReport report) throws IOException {
    // Times the whole build so the finally block can derive overhead from it.
    Stopwatch asmTimer = Stopwatch.createStarted();
    try {
      Path output = workspace.getOutputZip();
      ArrayList<ZipEntrySource> changes = new ArrayList<>();
      
      {
        Task task = report.worker.addTask("Metadata");
        // The metadata entry goes into the list first; saveMetadata is called only after that
        // entry has been created.
        changes.add(ClassNameMapper.toEntrySource(ClassNameMapper.createMetadata(runtimeOptions, MetadataFactory.getDefault()), workspace));
        runtimeOptions.saveMetadata();
        task.finish();
      }
      
      {
        // dexInput only switches this step on; the classes that get dexed come from
        // session.dexFiles.
        if (classPaths.dexInput != null) {
          Stopwatch timer = Stopwatch.createStarted();
          Task task = report.worker.addTask("Dex");
          try {
            ClassNameMapper.addDexEntries(session.dexFiles, workspace.getClassesDir(), changes, NoopCancellationToken.NONE);
          } catch (DexClassException ex) {
            // A failing class is dumped for inspection and the build goes on, so the Dex task is
            // still finished and dexMillis is still recorded.
            ex.dumpClass(session.resourceSet.classPath, workspace.getClassesDir(), session.dumpDir);
          }
          task.finish();
          report.dexMillis = timer.stop().elapsed(TimeUnit.MILLISECONDS);
        }
      }
      
      {
        Task task = report.worker.addTask("Bundle");
        // copy the prebuilt bundle if there is one
        if (classPaths.bundleFile != null) {
          Stopwatch timer = Stopwatch.createStarted();
          // With no copy options, Files.copy throws if the output zip already exists, so the
          // workspace must start without it.
          Files.copy(classPaths.bundleFile, output);
          report.bundleMillis = timer.stop().elapsed(TimeUnit.MILLISECONDS);
        }
        
        if (classPaths.resourceFile != null) {
          changes.add(new FileSource("classpath-res.zip", classPaths.resourceFile.toFile()));
        }
        
        // write the bundle, retrying on failure
        new RetryingCallable<>(new Callable<Object>() {
          public Object call() {
            try {
              BundleWriter.writeBundle(output, changes);
              return null;
            } catch (Exception e) {
              throw new RetryException();
            }
          }
        }, new Delays(400, TimeUnit.MILLISECONDS), 5).call();
        task.finish();
      }
      
      return output;
      
    } finally {
      // Overhead is total time minus the measured stages, e.g. 900 total, 300 dex and 100 bundle
      // leave 600; a stage that did not run goes through orZero.
      report.overheadMillis = asmTimer.stop().elapsed(TimeUnit.MILLISECONDS) - ClassNameMapper.orZero(report.dexMillis) - ClassNameMapper.orZero(report.bundleMillis);
    }
  }
  
  protected final ReloadResult sendReload(Path zip) throws IOException {
    String json = session.getApiClient().postFile("reload", null, zip).setTimeout(600000).readString();
    logger.debug("Reload result: {}", json);
    return JsonCodec.fromJson(json, ReloadResult.class);
  }
  
  protected final void cleanup() {
    workspace.getClassesDir().deleteAll();
    deleteQuietly(workspace.getTempDir());
  }
  
  private static void deleteQuietly(Path file) {
    if (file != null) {
      FileUtils.deleteQuietly(file.toFile());
    }
  }

}
