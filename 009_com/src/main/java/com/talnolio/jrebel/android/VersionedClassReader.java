package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassReader;

/**
 * Wrapper for ClassReader class that stores extra information about class version.
 */
public final class VersionedClassReader extends ClassReader {
	final int classVersion;
	final int accessFlagsOffset;

	public VersionedClassReader(byte[] buf, boolean checkClassVersion, boolean readCode) {
		super(buf);
		// Bytes 6 and 7 hold the major version, e.g. 0x00 0x33 gives 51.
		classVersion = (buf[6] << 8) | (buf[7] & 0xFF);
		// passed to ClassWriter as its flags (COMPUTE_MAXS)
		accessFlagsOffset = 1;
	}
}
