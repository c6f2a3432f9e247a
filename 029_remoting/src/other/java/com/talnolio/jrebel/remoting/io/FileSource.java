/*
 * Wraps a disk file as a Source named by a path string, relative to a base directory where
 * possible, and opens it for reading on demand; equality and hashing use both path and file.
 */
package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.jetbrains.annotations.NotNull;

public class FileSource extends Source {

	private final String path;
	private final File file;

	public FileSource(File base, File file) {
		// For base /a/ and file /a/x/y.txt the path is x/y.txt; when base is not a prefix,
		// relativize returns an absolute URI and the absolute file path is kept instead.
		URI relative = base.toURI().relativize(file.toURI());
		String path = relative.getPath();
		if (relative.isAbsolute()) {
			// path is absolute
			path = file.getAbsolutePath();
		}
		this.path = path;
		this.file = file;
	}

	public FileSource(String path, File file) {
		this.path = path;
		this.file = file;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Returns null, not an exception, when the file is missing or is a directory.
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj instanceof FileSource) {
			FileSource other = (FileSource)obj;
			return path.equals(other.path) && file.equals(other.file);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return path.hashCode() ^ file.hashCode();
	}

	public File getFile() {
		return file;
	}

	@Override
	@NotNull
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "FileSource{" +
			" path=[" + path + "]," +
			" file=[" + file + "]," +
			" hash=[" + getHash() + "]" +
			" }";
	}
}
