/*
 * Resource backed by a single ZIP entry. Bytes are read from the archive on every call, the
 * modification time is whatever the creator supplied, no file-system Path exists, and the path
 * string has the form "archive!/entry", e.g. "lib.jar!/a/B.class". I/O errors from reading are
 * rethrown without being declared.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public final class ZipClassFile implements Resource {
	private final ZipFile zipFile;
	private final FileTime lastModified;
	public final ZipEntry entry;
	
	public ZipClassFile(ZipFile zipFile, FileTime lastModified, ZipEntry entry) {
		this.zipFile = zipFile;
		this.lastModified = lastModified;
		this.entry = entry;
	}
	
	@Override
	public final String getName() {
		return this.entry.getName();
	}
	
	@Override
	public final byte[] getBytes() {
		try {
			// Opens a new entry stream on each call, so every call reads the entry again.
			return IOUtils.toByteArray(this.zipFile.getInputStream(this.entry));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final FileTime getLastModifiedTime() {
		return this.lastModified;
	}
	
	@Override
	public final Path getPath() {
		// An entry inside an archive has no Path of its own, so this returns null; getPathString
		// and getArchiveName identify it instead.
		return null;
	}

	@Override
	public final String getPathString() {
		return this.zipFile.getName() + "!/" + this.entry.getName();
	}
	
	@Override
	public final String getArchiveName() {
		return this.zipFile.getName();
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
