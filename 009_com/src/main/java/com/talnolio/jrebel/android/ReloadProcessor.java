/*
 * Drives class processing in three situations. processInitial builds checksum state and
 * instrumented output, either as a delta or from scratch in chunks or two outputs.
 * processAfterRead rebinds cached registry entries to resources on disk. processForReload detects
 * changed classes, widens them through lambda parents, reprocesses them and saves metadata. Each
 * installs a RegistryClassLoader as class source, so lookups made while transforming can find and
 * process a class resource on demand through matchResource.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;

public class ReloadProcessor {

  private static final Logger log = LoggerFactory.getLogger(ReloadProcessor.class);

  /**
   * Performs initial processing of resources, creating the checksum state. Emits a StatsRecorder
   * to the subscriber for each processed group of classes.
   */
  public static void processInitial(AppRuntime runtime, CachedMetadata cached, InstrumentationStats all,
      RuntimeDirs dirs, Subscriber<? super StatsRecorder> subscriber, Worker worker) throws IOException {
    OutputSet output;
    // The cached phase selects how outputs open; only the chunked branch below depends on getting
    // a ChunkedOutputSet back.
    if (cached.state.phase == ReloadPhase.INSTRUMENTED) {
      output = runtime.outputFactory.openOutputs(dirs);
    } else {
      output = runtime.outputFactory.openOutputSet(dirs);
    }
    try {
      // Read before any visitor runs, since transformers and recorders use the tracker; written
      // back only at the end of a run that threw nothing.
      AdlerChecksumTracker tracker = cached.source.readChecksums();
      RuntimeOptions app = cached.state;
      ResourceSet resources = runtime.resourceSet;
      ClassDumper session = runtime.dumper;
      log.debug("Started initial processing");
      Stopwatch stopwatch = Stopwatch.createStarted();
      // Scanned once; the same container feeds the project filter, the loader and the project
      // stats.
      ResourceContainer contents = ScannedResources.scan(resources.classPath);
      ReloadContext3 ctx = new ReloadContext3(app, contents, output, session);
      // Detect system classes
      final SystemLibraryScanner scanner = new SystemLibraryScanner(ctx, false);
      // Detectors for library and project classes
      UniqueClassFilter libraries = new UniqueClassFilter(new LibraryClassTransformer(ctx, tracker));
      // Each filter keeps a count of unique classes seen, which decides which StatsRecorders are
      // emitted and is recorded at the end.
      UniqueClassFilter project = new UniqueClassFilter(new ProjectClassTransformer(ctx, tracker, false));
      // Registry misses drive these same filters, so a referenced class is processed the moment it
      // is needed.
      InitialClassLoader classLoader = new InitialClassLoader(app.getClassRegistry(), app.getRenameRegistry(), subscriber,
          project, contents, libraries, resources, scanner);
      StatsRecorder libraryStats = new StatsRecorder(dirs.notReloadableDir(), resources.libraries,
          ReloadMode.NOT_RELOADABLE.toString(), null);
      StatsRecorder projectStats = new StatsRecorder(dirs.reloadableDir(), contents, ReloadMode.RELOADABLE.toString(), null);
      // Installed before any walk so that lookups made during transformation use this loader.
      app.setClassSource(classLoader);
      // An already instrumented app only reprocesses changes; each stats recorder is emitted only
      // if its filter saw at least one class.
      if (app.getReloadPhase() == ReloadPhase.INSTRUMENTED) {
        Task changesTask = worker.addTask("Changes");
        processChanges(resources, tracker, ctx, classLoader, subscriber);
        output.close();
        if (libraries.getUniqueClassCount() > 0) {
          subscriber.onNext(libraryStats);
        }
        if (project.getUniqueClassCount() > 0) {
          subscriber.onNext(projectStats);
        }
        changesTask.finish();
      } else if (output instanceof ChunkedOutputSet) {
        // Chunked application.
        ChunkedOutputSet chunked = (ChunkedOutputSet) output;
        Task prepare = worker.addTask("Prepare");
        PackageIndexVisitor indexer = new PackageIndexVisitor(ctx);
        contents.forEachResource(indexer);
        // Create groups of packages, each holding up to 400 classes
        PackageIndexVisitor.log.debug("Dividing {} classes in {} packages up to {} classes in each chunk.",
            indexer.classesByPackage.size(), indexer.classesByPackage.keySet().size(), 400);
        // Packages are packed whole in iteration order: with packages of 300, 150 and 50 classes,
        // 300 fills the first chunk, 300 + 150 > 400 starts a second, and 150 + 50 = 200 stays
        // there. A package of over 400 classes still gets one chunk to itself.
        List chunks = new ArrayList();
        List chunk = null;
        for (Collection<?> packageClasses : indexer.classesByPackage.asMap().values()) {
          // Start a new chunk when the package does not fit into the current one
          if (chunk != null && chunk.size() + packageClasses.size() > 400) {
            chunk = null;
          }
          if (chunk == null) {
            chunk = new ArrayList();
            chunks.add(chunk);
          }
          chunk.addAll(packageClasses);
        }
        // The index supplies both the project group namer and the ChunkSource walked below.
        ChunkedClassIndex index = new ChunkedClassIndex(chunks);
        // Create namers for each
        GroupNamer namer = index.createGroupNamer();
        chunked.appChunks.namer = namer;
        // Libraries are then grouped per archive name and project classes by these chunks, each
        // group emitting its own StatsRecorder.
        prepare.finish();
        // Process libraries
        processChunks(worker, ReloadMode.NOT_RELOADABLE, libraries, new ArchiveNameResolver(), resources.libraries,
            chunked.libraryChunks, subscriber, all);
        // Process project classes
        processChunks(worker, ReloadMode.RELOADABLE, project, namer, new ChunkSource(index),
            chunked.appChunks, subscriber, all);
      } else {
        // Non-chunked application
        processAndEmit(worker, ReloadMode.NOT_RELOADABLE, libraries, libraryStats, output.getSecondaryOutput(null), subscriber, all);
        // Project classes go to the primary output, the libraries above to the secondary one.
        processAndEmit(worker, ReloadMode.RELOADABLE, project, projectStats, output.getPrimaryOutput(null), subscriber, all);
      }
      // Set only after a run without exceptions, so the next initial run takes the delta branch.
      app.setReloadPhase(ReloadPhase.INSTRUMENTED);
      libraryStats.recordCount(all, libraries.getUniqueClassCount());
      projectStats.recordCount(all, project.getUniqueClassCount());
      all.classesTime = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
      log.debug("Finished initial processing.");
      // Write updated cache information
      cached.source.writeChecksums(tracker);
    } catch (Throwable t) { // Catch Throwable to cover also OOM.
      // Reset caches if processing failed
      cached.state.resetCaches();
      throw t;
    } finally {
      // Runs on success and failure alike.
      output.close();
    }
  }

  /**
   * Walks the recorder's class source with the filter and, in RELOADABLE mode, generates the
   * locator into the jar output. It then closes the output and emits the recorder when the mode is
   * RELOADABLE or the filter counted a class. An empty library pass is neither closed here nor
   * emitted, but its time is still recorded.
   */
  private static void processAndEmit(
      Worker worker,
      ReloadMode reloadMode,
      UniqueClassFilter visitor,
      StatsRecorder rec,
      OutputPair output,
      Subscriber<? super StatsRecorder> subscriber,
      InstrumentationStats all) throws IOException {

    Stopwatch stopwatch = Stopwatch.createStarted();
    Task task = worker.addTask(reloadMode.toString());
    rec.classSource.forEachResource(visitor);
    boolean appMode = reloadMode == ReloadMode.RELOADABLE;
    if (appMode) {
      RebelLocatorGenerator.generateLocator(output.jarOutput);
    }
    if (appMode || visitor.getUniqueClassCount() > 0) {
      output.close();
      subscriber.onNext(rec);
    }
    task.finish();
    rec.recordTime(all, stopwatch);
  }

  /**
   * Walks one container group by group, giving each group its own chunk output, task and
   * StatsRecorder. A recorder is emitted only if the filter's count rose during its group.
   */
  private static void processChunks(
      final Worker worker,
      final ReloadMode mode,
      final UniqueClassFilter filter,
      final GroupNamer nameProvider,
      final ResourceContainer source,
      final ChunkGroup holder,
      final Subscriber<? super StatsRecorder> subscriber,
      final InstrumentationStats all) throws IOException {
    // Set the group namer
    holder.namer = nameProvider;
    // Create processor that scans project for classes
    final GroupTrackingVisitor visitor = new GroupTrackingVisitor(filter, nameProvider) {

      // Starting true in NOT_RELOADABLE mode means the locator is written once, into the first
      // project chunk.
      private boolean locatorDone = mode == ReloadMode.NOT_RELOADABLE;

      private Stopwatch timer;

      private ChunkOutput current;

      private int classCountBefore;

      private Task task;

      private int counter;

      @Override
      public final void onGroupEnter(String name) {
        this.timer = Stopwatch.createStarted();
        log.debug("Started processing {}", name);
        // Open new for chunk
        current = holder.openChunk(name);
        // Create a task for monitoring
        task = worker.addTask(current.toString());
        // Labels run App-1, App-2 or Lib-1, Lib-2 in the order groups are entered.
        task.setAnonymousLabel((mode == ReloadMode.RELOADABLE ? "App-" : "Lib-") + (++counter));
        if (!locatorDone) {
          RebelLocatorGenerator.generateLocator(current.archive.jarOutput);
          locatorDone = true;
        }
        // Track class count
        classCountBefore = filter.getUniqueClassCount();
      }

      @Override
      public final void onGroupExit(String name) {
        log.debug("Finished processing {}", name);
        // Closes output
        current.archive.close();
        // Create stat recorder for this chunk
        StatsRecorder rec = new StatsRecorder(current.dir, current.contents, current.toString(), task.getAnonymousLabel());

        // Compared with the count taken on entry; a group whose classes were all seen before is
        // not emitted, but its time is still recorded.
        if (filter.getUniqueClassCount() > classCountBefore) {
          subscriber.onNext(rec);
        } else {
          log.debug("No classes found in the output of {}", name);
        }
        // Record timings of instrumentation
        rec.recordTime(all, timer);
        task.finish();
      }

    };
    source.forEachResource(visitor);
    visitor.close();
  }

  /**
   * Delta pass for an instrumented app. It records library and project classes against the
   * checksums, unregisters the added and changed ones and looks each up again so the loader
   * reprocesses it. It then checks for missing dependencies and touches the registry id of every
   * recorded resource.
   */
  private static void processChanges(
      ResourceSet resources,
      ChecksumTracker tracker,
      ReloadContext3 ctx,
      RegistryClassLoader source,
      Subscriber<? super StatsRecorder> subscriber) throws IOException {
    log.debug("Performing changes (delta) processing");
    ChangeTracker changes = new ChangeTracker();
    UnsubscribedGuardedListener listener = new UnsubscribedGuardedListener(subscriber,
        new ClassChangeRecorder(ctx, tracker, changes));
    // Libraries are walked first, so with one recorder a name found in both containers is taken
    // from the library copy.
    resources.libraries.forEachResource(listener);
    ctx.resources.forEachResource(listener);
    // Drops repeated names and keeps added names ahead of changed ones.
    Collection<String> changedClasses = new LinkedHashSet<String>();
    for (Resource resource : changes.valuesOf(ChangeStatus.ADDED)) {
      changedClasses.add(resource.getName());
    }
    for (Resource resource : changes.valuesOf(ChangeStatus.CHANGED)) {
      changedClasses.add(resource.getName());
    }

    ClassInfoRegistry registry = ctx.app.getClassRegistry();
    // First unregister instrumented classes
    for (String changedName : changedClasses) {
      // With the entry gone, findClass below misses the cache and calls hasClass, which processes
      // the resource again.
      registry.unregisterClass(ClassNameMapper.toRuntimeName(changedName));
    }
    // Every descriptor still registered now resolves further lookups through this loader.
    for (ClassDescriptor desc : registry.getRegisteredClassIds()) {
      desc.classLookup = source;
    }

    ClassDependencyChecker checker = new ClassDependencyChecker(registry);
    for (String changedName : changedClasses) {
      try {
        // Names go from resource form to runtime form to dotted JDK form; a miss aborts the whole
        // pass with IllegalStateException.
        source.findClass(ClassNameMapper.toJdkName(ClassNameMapper.toRuntimeName(changedName)));
      } catch (ClassNotFoundException e) {
        log.debug("class removed during processing! {}", ClassNameMapper.toJdkName(ClassNameMapper.toRuntimeName(changedName)));
        throw new IllegalStateException("A class file was deleted during processing. Did you trigger a build while starting up JRebel? " + e.getMessage());
      }
      checker.pendingClasses.add(ClassNameMapper.toRuntimeName(changedName));
    }
    checker.checkMissingClasses(source);

    // Reregister classes again
    for (Resource resource : changes.allResources()) {
      // Covers unchanged resources too, not only the names unregistered above.
      registry.getClassId(ClassNameMapper.toRuntimeName(resource.getName()));
    }
  }

  /**
   * Rebinds cached descriptors after metadata is read. Each registered class is searched by
   * resource name in the classpath, then libraries, then boot classpath. Found ones get the empty
   * loader and their resource; missing ones are unregistered.
   */
  public static void processAfterRead(CachedMetadata cached, ResourceSet resources) {
    log.debug("Processing after read from disk");
    LockedState state = cached.state;
    ClassInfoRegistry classInfo = state.registry;
    // This loader never processes resources, so from now on only registered classes are found.
    EmptyClassLoader source = new EmptyClassLoader(classInfo, state.names);
    state.classSource = source;
    Set<String> libraries = new HashSet<String>();
    Set<String> removedClasses = new TreeSet<String>();
    // Iterates a copy because unregisterClass changes the registry inside the loop.
    for (ClassDescriptor info : new ArrayList<ClassDescriptor>(state.registry.getRegisteredClassIds())) {
      final String resourceName = ClassNameMapper.toResourceName(info.name);
      Resource resource = resources.classPath.find(resourceName);
      // Then look in libraries
      if (resource == null) {
        resource = resources.libraries.find(resourceName);
      }
      // And also from BootClasspath
      if (resource == null) {
        resource = resources.bootClassPath.find(resourceName);
      }
      if (resource != null) {
        info.classLookup = source;
        info.extraData = resource;
        // Remember the path of every resolved resource
        libraries.add(resource.getPathString());
      } else {
        removedClasses.add(info.name);
        state.registry.unregisterClass(info.name);
      }
    }
    // Paths are written only when at least one class was dropped; the TreeSet keeps logged names
    // sorted.
    if (!removedClasses.isEmpty()) {
      log.debug("Missing {} classes, probably removed by user:\n{}", removedClasses.size(),
          StringUtils.join(removedClasses, '\n'));
      cached.source.writeResourcePaths(libraries);
    }
  }

  /**
   * Reload pass: records class changes, widens them through lambda parents and siblings, and lets
   * ChangeDetector and the rename registry decide what to redefine. It then reprocesses resources
   * and checks that no file changed during the pass before saving metadata.
   */
  public static void processForReload(RuntimeOptions app, ResourceSet resources, OutputSet output,
      ChecksumTracker tracker, ReloadReport report, ClassDumper dumper) throws IOException {
    // Prepare datastructures
    log.debug("Processing for reload");
    ResourceContainer contents = resources.classPath;
    ReloadContext3 ctx = new ReloadContext3(app, resources.classPath, output, dumper);
    final SystemLibraryScanner systemScanner = new SystemLibraryScanner(ctx, false);
    LambdaClassCollector lambdaData = new LambdaClassCollector();
    // Quickscan given resourceset
    final UniqueClassFilter visitor = new UniqueClassFilter(new ResourceChangeHandler(ctx, lambdaData,
        new ProjectClassTransformer(ctx, tracker, false),
        new ReloadedClassHandler(ctx)));
    // Searches only the project classpath, then the boot classpath; a library class is found only
    // if already registered.
    app.setClassSource(new RegistryClassLoader(app.getClassRegistry(), app.getRenameRegistry()) {
      @Override
      protected final boolean hasClass(String resourceName) {
        if (!matchResource(visitor, resources.classPath, resourceName)
            && !matchResource(systemScanner, resources.bootClassPath, resourceName)) {
          return false;
        }
        return true;
      }
    });
    resources.classPath.forEachResource(new ClassChangeRecorder(ctx, tracker, lambdaData));
    Map<String, Map<String, Resource>> lambdaClasses = lambdaData.lambdaClasses;
    // The same object serves as lambda collector and as ChangeTracker.
    ChangeTracker changes = lambdaData;
    // Collect classes changed in only current processing set
    Collection<Resource> changedResources = new ArrayList<Resource>();
    // Snapshot lists, taken before the loop below moves siblings into CHANGED.
    if (!changes.changed.isEmpty()) {
      changedResources.addAll(changes.changed.values());
    }
    if (!changes.added.isEmpty()) {
      changedResources.addAll(changes.added.values());
    }

    // When lambda parents are changed, then it is necessary to add all classes
    // that contain lambdas generated from lambda parent to changed classes.
    for (String lambdaParent : lambdaClasses.keySet()) {
      // A lambda parent among the changed or added resources forces all its recorded siblings into
      // CHANGED; kindOf throws FileConflictException for a sibling that is in no tracker map.
      for (Resource res : changedResources) {
        final String changed = ClassNameMapper.toRuntimeName(res.getName());
        if (changed.equals(lambdaParent)) {
          Map<String, Resource> siblings = lambdaClasses.get(lambdaParent);
          for (Resource toUpdate : siblings.values()) {
            changes.removeFrom(toUpdate, changes.kindOf(toUpdate));
            changes.put(toUpdate, ChangeStatus.CHANGED);
          }
        }
      }
    }
    // Collect statistics
    Collection<Resource> added = lambdaData.valuesOf(ChangeStatus.ADDED);
    // Live views of the tracker maps, so CHANGED entries put later by markChangedLambdas appear
    // here after the report counts are taken.
    Collection<Resource> changed = lambdaData.valuesOf(ChangeStatus.CHANGED);
    Collection<Resource> unchanged = lambdaData.valuesOf(ChangeStatus.UNCHANGED);
    report.changedClasses = added.size();
    report.dexChanges = changed.size();
    for (Resource resource : changed) {
      final String runtimeName = ClassNameMapper.toRuntimeName(resource.getName());
      final String className = ClassNameMapper.toJdkName(runtimeName);
      // The simple name is the text after the last dot, or the whole name without one;
      // com.example.R gives R.
      if (ClassNameMapper.isResourceClass(className)
          || className.substring(className.lastIndexOf(".") + 1).equals("R")) {
        report.addedClasses++;
      }
    }

    // Collect lambda owners first
    Set<String> changedParents = collectLambdaOwners(changed);
    if (!changedParents.isEmpty()) {
      // If there are changes in lambda parents then all siblings need to be marked as changed
      markChangedLambdas(changedParents, unchanged, lambdaData);
    }

    RenameRegistry names = ctx.app.getRenameRegistry();
    // processPending runs only once the whole classpath has been visited.
    ChangeDetector instrumenter = new ChangeDetector(ctx, lambdaData, unchanged);
    contents.forEachResource(instrumenter);
    instrumenter.processPending();

    // Collect the map of added and changed classes
    TreeMap<String, List<ClassInfo>> classesByPackageName = collectClasses(lambdaData,
        names, false);

    // Collect also classes by runtime name from changes/additions
    TreeMap<String, List<ClassInfo>> classesByRuntimeName = collectClasses(lambdaData,
        names, true);
    // Both maps are sorted by runtime name. A renamed class with no entry under its mapped name is
    // seeded from the rename registry before inner classes are matched against that list, or
    // against an empty one.
    for (String jdkName : classesByRuntimeName.navigableKeySet()) {
      String jvmName = names.mapClassName(jdkName);
      if (!jdkName.equals(jvmName) && classesByPackageName.get(jvmName) == null) {
        List<ClassInfo> infos = ctx.app.getRenameRegistry().getClasses(jvmName);
        if (!infos.isEmpty()) {
          classesByPackageName.put(jvmName, new ArrayList<ClassInfo>(infos));
        }
      }
      // Check if there is also runtime name for inner classes
      if (classesByRuntimeName.get(jdkName) != null) {
        if (classesByPackageName.get(jvmName) != null) {
          new InnerClassMatcher();
          InnerClassMatcher.matchInnerClasses(classesByPackageName.get(jvmName),
              classesByRuntimeName.get(jdkName), ctx.app, jdkName);
        } else {
          new InnerClassMatcher();
          InnerClassMatcher.matchInnerClasses(new ArrayList<ClassInfo>(),
              classesByRuntimeName.get(jdkName), ctx.app, jdkName);
        }
      }
    }

    // Process class reloaders
    resources.classPath.forEachResource(new SubtypeReloader(ctx, lambdaData));

    // Process class resources again
    resources.classPath.forEachResource(visitor);

    // Check again that resources were not touched during processing
    resources.classPath.forEachResource(new ChangedResourceChecker(ctx, lambdaData, tracker));

    // Update file with metadata
    ctx.app.saveMetadata();
  }

  /**
   * Gathers ClassInfo lists for CHANGED, then ADDED, resources into a TreeMap by runtime name; a
   * name present in both ends with the ADDED entry.
   */
  private static TreeMap<String, List<ClassInfo>> collectClasses(ChangeTracker changes,
      RenameRegistry names, boolean accumulateByRuntimeName) {
    TreeMap<String, List<ClassInfo>> map = new TreeMap<String, List<ClassInfo>>();
    collectClassesOfKind(changes, ChangeStatus.CHANGED, names, map, accumulateByRuntimeName);
    collectClassesOfKind(changes, ChangeStatus.ADDED, names, map, accumulateByRuntimeName);
    return map;
  }

  private static void collectClassesOfKind(
      ChangeTracker changeTracker,
      ChangeStatus kind,
      RenameRegistry names,
      Map<String, List<ClassInfo>> dest,
      boolean accumulateByRuntimeName) {

    for (Resource resource : changeTracker.valuesOf(kind)) {

      String runtimeName = ClassNameMapper.toRuntimeName(resource.getName());
      List<ClassInfo> classes;
      if (accumulateByRuntimeName) {
        // Copied so the map never shares a registry list; a missing entry becomes an empty list
        // and is skipped.
        classes = names.classesByRuntimeName.get(runtimeName);
        classes = classes != null ? new ArrayList<ClassInfo>(classes) : Collections.<ClassInfo>emptyList();
      } else {
        classes = names.getClasses(runtimeName);
      }
      if (!classes.isEmpty()) {
        dest.put(runtimeName, new ArrayList<ClassInfo>(classes));
      }
    }
  }

  /**
   * Takes the parent of each synthetic name in the collection, then drops parents that are
   * themselves in it: if a/Foo$$Lambda$1 is synthetic, a/Foo is kept only when a/Foo is absent.
   */
  private static Set<String> collectLambdaOwners(Collection<Resource> added) {
    Set<String> result = new HashSet<String>();
    for (Resource resource : added) {
      final String className = ClassNameMapper.toRuntimeName(resource.getName());
      if (LambdaBytecodeUtils.isSyntheticName(className)) {
        result.add(stripLambdaSuffix(className));
      }
    }
    for (Resource resource : added) {
      final String className = ClassNameMapper.toRuntimeName(resource.getName());
      if (result.contains(className)) {
        result.remove(className);
      }
    }
    return result;
  }

  /**
   * Cuts at the last $$Lambda$ when present, else at the last $: a/Foo$$Lambda$2 and a/Foo$1 both
   * give a/Foo. Callers pass only names isSyntheticName accepted; a name with no $ would make
   * substring throw.
   */
  private static String stripLambdaSuffix(String synthName) {
    if (synthName.contains("$$Lambda$")) {
      return synthName.substring(0, synthName.lastIndexOf("$$Lambda$"));
    } else {
      return synthName.substring(0, synthName.lastIndexOf('$'));
    }
  }

  /**
   * Puts into CHANGED each unchanged resource that is a changed parent or a synthetic class of
   * one. The entry also stays in the unchanged map, which is the map being iterated and is not
   * altered.
   */
  private static void markChangedLambdas(Set<String> changedParents, Collection<Resource> unchanged,
      ChangeTracker changes) {
    for (Resource resource : unchanged) {
      final String className = ClassNameMapper.toRuntimeName(resource.getName());
      if (changedParents.contains(className)) {
        changes.put(resource, ChangeStatus.CHANGED);
      } else if (LambdaBytecodeUtils.isSyntheticName(className)) {
        final String parentName = stripLambdaSuffix(className);
        if (changedParents.contains(parentName)) {
          changes.put(resource, ChangeStatus.CHANGED);
        }
      }
    }
  }

  /**
   * A found resource is passed to the visitor, which is how loader lookups trigger processing; a
   * missing path returns false with nothing visited.
   */
  private static boolean matchResource(EntryVisitor visitor, ResourceContainer options, final String path) {
    final Resource resource = options.find(path);
    if (resource == null) {
      return false;
    }
    visitor.accept(resource);
    return true;
  }

  /**
   * Package-visible route to matchResource for InitialClassLoader.
   */
  static boolean access$4900(EntryVisitor visitor, ResourceContainer options, String path) {
    return matchResource(visitor, options, path);
  }

}
