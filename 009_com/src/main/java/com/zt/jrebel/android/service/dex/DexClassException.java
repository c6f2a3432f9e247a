/*
 * An exception tied to one archive entry that can turn itself into a diagnostic zip bundle.
 * dumpClass gathers the entry's original class bytes from the resource container and its processed
 * bytes from the jar. It adds this exception's stack trace, writes everything to a temporary zip
 * in the dump directory, and then throws a ClassDumpException that describes the bundle. dumpClass
 * never returns normally.
 */
package com.zt.jrebel.android.service.dex;

import com.talnolio.jrebel.android.ArchivePaths;
import com.talnolio.jrebel.android.BundleWriter;
import com.talnolio.jrebel.android.ClassNameMapper;
import com.talnolio.jrebel.android.Resource;
import com.talnolio.jrebel.android.ResourceContainer;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.ZipUtil;

public class DexClassException extends Exception {
	private static final Logger log = LoggerFactory.getLogger(DexClassException.class);

	/**
	 * Path of the class inside the processed jar, also converted to a class name to locate the
	 * original resource.
	 */
	private final String entryName;

	public DexClassException(String message, String entryName) {
		super(message);
		this.entryName = entryName;
	}

	public final void dumpClass(ResourceContainer orig, ArchivePaths paths, Path dumpDirectory) {
		try {
			List<ByteSource> entries = new ArrayList<ByteSource>();

			// add original.jar entry if possible
			String origClassName = Conventions.originalClassName(ClassNameMapper.toClassName(entryName));
			String resolvableClassName = ClassNameMapper.toResourceName(origClassName);
			// The original resource may be absent, which only drops original.jar from the bundle.
			Resource origClassResource = orig.find(resolvableClassName);
			if (origClassResource != null) {
				byte[] bytecode = origClassResource.getBytes();
				bytecode = ClassNameMapper.toJar(resolvableClassName, bytecode);
				entries.add(new ByteSource("original.jar", bytecode));
				log.debug("Found original class resource " + resolvableClassName);
			} else {
				log.debug("Could not find original class resource " + resolvableClassName);
			}

			// add processed.jar entry if possible
			byte[] processedClassBytes = ZipUtil.unpackEntry(paths.getJarPath().toFile(), entryName);
			// unpackEntry yields null when the jar lacks the entry, so the processed copy is
			// optional too.
			if (processedClassBytes != null) {
				processedClassBytes = ClassNameMapper.toJar(entryName, processedClassBytes);
				entries.add(new ByteSource("processed.jar", processedClassBytes));
				log.debug("Found processed class resource " + entryName);
			} else {
				log.debug("Could not find processed class resource " + entryName);
			}

			if (entries.isEmpty()) {
				// With neither class copy there is nothing to bundle, so this exception itself is
				// rethrown instead of a ClassDumpException.
				throw this;
			}

			// add the stack trace of this exception
			entries.add(new ByteSource("stacktrace.txt", ExceptionUtils.getStackTrace(this).getBytes("UTF-8")));

			// create class dump bundle
			Files.createDirectories(dumpDirectory);
			// A temp-file name such as class-dump-<random>.zip keeps each dump distinct, so
			// earlier bundles are not overwritten.
			Path bundle = Files.createTempFile(dumpDirectory, "class-dump-", ".zip");
			BundleWriter.write(bundle, entries);

			// fail with full description
			throw new ClassDumpException(ClassNameMapper.dumpMessage(this, null, "dex", resolvableClassName, bundle));
		} catch (Throwable e) {
			// This also catches the deliberate throws above; propagate rethrows each one
			// unchanged, so checked exceptions such as IOException leave without being declared.
			throw propagate(e);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException propagate(Throwable thrown) throws T {
		// The cast to T is erased and performs no check, so the original throwable is thrown as
		// is; the RuntimeException return type only lets callers write throw propagate(e).
		throw (T) thrown;
	}
}
