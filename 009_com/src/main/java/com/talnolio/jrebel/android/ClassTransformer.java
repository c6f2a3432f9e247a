/*
 * Rewrites class bytes with ASM by stacking adapters in front of a ClassWriter and letting a
 * reader drive the chain once. transformReloadable instruments a class on first load and, for
 * synthetic names outside incremental builds, records a content signature in the rename registry.
 * transformVersioned rewrites a changed class against the ClassInfo of its previous version. Both
 * map class names through the RenameRegistry of the runtime options, optionally dump the bytes
 * before and after, and return a TransformResult with the new bytes plus a generated accessor or
 * accessor interface.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.ExpectedServiceException;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.commons.RemappingClassAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassTransformer {
  
  private static final Logger log = LoggerFactory.getLogger(ClassTransformer.class);

  public static TransformResult transformReloadable(Resource source, byte[] input, ClassRepository classDataSource, RuntimeOptions phase, ClassDumper classDumper, boolean checkOnly) {
    VersionedClassReader cr = new VersionedClassReader(input, false, false);
    // SafeClassWriter ignores its flag argument, always computes max stack and locals, and gives
    // java/lang/Object as the common super class of any two types.
    ClassWriter classAdapter = new SafeClassWriter(1);
    ClassVisitor v = classAdapter;
    
    MemberTables.MemberTable memberTable = new MemberTables.MemberTable(phase, true);
    
    ClassContext context = newClassContext(classDataSource, phase.getClassInfoRegistry(), source, phase);
    
    String clazz;
    // Reading the name is the first access to the bytes, so any Throwable from malformed input
    // surfaces here as a service error asking for a clean build.
    try {
      clazz = cr.getClassName();
    } catch (Throwable ignored) {
      throw new ExpectedServiceException("Failed to read a class file on disk while JRebel for Android was running. " +
        "Please clean the project before running with JRebel for Android again.");
    }
    String name = phase.getRenameRegistry().mapClassName(clazz);
    
    if (classDumper != null) {
      classDumper.dumpClass(name, input, ClassDumper.DumpType.ORIGINAL);
    }
    
    if (phase.getBuildMode().isIncremental()) {
      v = new InnerClassVisitor(v, name);
    }
    
    // Each wrapper delegates to the one created before it, so the adapter added last gets the
    // reader's events first and the ClassWriter gets them last.
    v = new LocalVariableAdapter(v, false);
    v = new ReloadClassAdapter(v, phase, name, context, memberTable, true);
    v = new StaticInitAdapter(v, name);
    v = new FilteringClassAdapter(v, NameResolver.getInstance());
    v = new StackTraceFilterAdapter(v);
    v = new InvocationHandlerDetector(v, classDataSource);
    v = new ConstantVisitor(v);
    v = new LocalVariableFilterAdapter(v);

    v = new LabelVisitor(v, memberTable);
    v = new MethodBodyVisitor(v);
    v = new FragmentViewCreatedPatcher(v, classDataSource);
    
    v = new ReloadClassVisitor(memberTable, v, phase, checkOnly);
    v = new MultiDexApplicationRewriter(v);
    
    ClassSignatureVisitor signatureVisitor = null;
    
    // In non-incremental builds a synthetic class gets a signature visitor outside all
    // transforming adapters, so it hashes the class as read, before any rewriting.
    if (!phase.getBuildMode().isIncremental() && LambdaBytecodeUtils.isSyntheticName(cr.getClassName())) {
      signatureVisitor = new ClassSignatureVisitor(v);
      v = signatureVisitor;
    }
    
    int flags;
    // Incremental builds remap names on the way in and expand frames; otherwise frames are
    // skipped, and the writer, which only computes maxs, writes none.
    if (phase.getBuildMode().isIncremental()) {
      v = createRemappingVisitor(v, phase);
      flags = ClassReader.EXPAND_FRAMES;
    } else {
      flags = ClassReader.SKIP_FRAMES;
    }
    
    cr.accept(v, flags);
    
    // info stays null when visitEnd found no enclosing class and no lambda name, and then nothing
    // is registered.
    if (signatureVisitor != null && signatureVisitor.info != null) {
      RenameRegistry renames = phase.getRenameRegistry();
      renames.addClass(signatureVisitor.info);
    }
    
    byte[] reloadable = classAdapter.toByteArray();

    if (classDumper != null) {
      classDumper.dumpClass(name, reloadable, ClassDumper.DumpType.INSTRUMENTED);
    }
    
    if (log.isTraceEnabled()) {
      // The ratio is output size over input size; for example, 1000 bytes that grow to 1500 log
      // 1.5.
      log.trace("transformed reloadable class {}: size {}, processed size: {}, ratio: {}",
        name, input.length, reloadable.length, (float)reloadable.length / input.length);
    } else {
      log.debug("transformed reloadable class {}", name);
    }
    
    // The interface is built from the members the ClassContext gathered during accept above, so it
    // has to come after that pass.
    byte[] accessor = AccessorGenerator.generateInterface(context.getMembers(), phase);
    return new TransformResult(name, reloadable, null, accessor);
  }
  
  public static TransformResult transformVersioned(byte[] input, ClassRepository classDataSource, RuntimeOptions phase, ClassInfo oldClassInfo, ClassDumper classDumper) {
    // Unlike the reloadable path, this uses the plain ASM reader and writer, and it always expands
    // frames and applies name remapping.
    ClassReader cr = new ClassReader(input);
    ClassWriter classAdapter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    ClassVisitor v = classAdapter;
    
    String name = phase.getRenameRegistry().mapClassName(cr.getClassName());
    
    if (classDumper != null) {
      classDumper.dumpClass(name, input, ClassDumper.DumpType.ORIGINAL);
    }
    
    ClassContext context = newClassContext(classDataSource, phase.getClassInfoRegistry(), null, phase);
    
    v = new LocalVariableAdapter(v, true);
    v = new ReloadClassAdapter2(v, phase, name, context, oldClassInfo, cr);
    v = new StaticInitAdapter(v, name);
    v = new FilteringClassAdapter(v, NameResolver.getInstance());
    v = new MultiDexApplicationRewriter(v);
    v = new InvocationHandlerDetector(v, classDataSource);
    v = new EnumCopyAdapter(v, oldClassInfo);
    v = new StackTraceFilterAdapter(v);
    v = new ConstantVisitor(v);
    v = new LocalVariableFilterAdapter(v);
    v = new MethodBodyVisitor(v);
    v = new FragmentViewCreatedPatcher(v, classDataSource);
    v = createRemappingVisitor(v, phase);
    
    cr.accept(v, ClassReader.EXPAND_FRAMES);
    byte[] versioned = classAdapter.toByteArray();
    
    if (classDumper != null) {
      classDumper.dumpClass(name, versioned, ClassDumper.DumpType.INSTRUMENTED);
    }
    
    // The result is named by the old ClassInfo's current internal name, not by the mapped name;
    // the logged size difference is negative when the class shrinks.
    byte[] accessor = AccessorGenerator.generateAccessor(oldClassInfo.getCurrent().internalName, oldClassInfo, phase);
    log.debug("transformed versioned class {} with added byte size {} + and accessor class with size {}",
        oldClassInfo.getCurrent().internalName, versioned.length - input.length, accessor.length);

    return new TransformResult(oldClassInfo.getCurrent().internalName, versioned, accessor, null);
  }
  
  private static ClassContext newClassContext(ClassRepository classDataSource, ClassInfoRegistry infoRegistry, Resource source, PhaseHolder phase) {
    return new ClassContext(classDataSource, infoRegistry, source, phase);
  }
  
  public static ClassVisitor createRemappingVisitor(ClassVisitor visitor, final RuntimeOptions options) {
    // The registry is fetched from the options on every lookup, so rules added or cleared later
    // affect this visitor; names must be in slash form, since mapClassName rejects any name
    // containing '.'.
    return new RemappingClassAdapter(visitor, new Remapper() {
      @Override
      public final String map(String name) {
        String mappedClassName = options.getRenameRegistry().mapClassName(name);
        if (!mappedClassName.equals(name)) {
          log.trace("renamed anonymous inner class: {} -> {}", name, mappedClassName);
          return mappedClassName;
        }
        return name;
      }
    });
  }
}
