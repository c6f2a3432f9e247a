/*
 * Edits an Android binary resource table in place inside the given byte array. The constructor
 * checks the table header, lists the top-level chunks, counts the package chunks and keeps the
 * offset of the first one. unsetPublicFlags rescans from that offset. In each package it walks the
 * type-spec and type chunks and clears the public bit of every entry whose resource id is in the
 * set. All reads and writes move one shared cursor, pos, and use little-endian byte order.
 */
package com.talnolio.jrebel.android.gradle.res;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ResTable {

	private final byte[] buf;

	/**
	 * Shared cursor into buf; every read, put and skip advances it, so each step sets it
	 * explicitly before use.
	 */
	private int pos = 0;

	/**
	 * Stays -1 when no package chunk is found.
	 */
	private int packagesOff = -1;

	public ResTable(byte[] buf) {
		this.buf = buf;

		int type = readU16();
		check(type == Constants.RES_TABLE_TYPE, "Unexpected restable type in header = 0x%08x", type);

		final int tableHeaderSz = readU16();
		final long tableSz = readU32();
		check(tableSz <= buf.length, "Unexpected restable size %d - file itself is smaller (%d)", tableSz, buf.length);

		final long packageCount = readU32();

		// The 12 header bytes read so far are type 2, header size 2, size 4 and count 4; chunks
		// begin right after the declared header size.
		pos = tableHeaderSz;

		List<ChunkDesc> chunks = findChunks(tableHeaderSz, tableSz - tableHeaderSz);
		int foundPackages = 0;
		for (ChunkDesc chunk : chunks) {
			if (chunk.type == Constants.RES_TABLE_PACKAGE_TYPE) {
				// Only the first package offset is kept, because unsetPublicFlags scans onward
				// from it to reach the later ones.
				if (foundPackages++ == 0) {
					packagesOff = chunk.off;
				}
			}
		}
		check(foundPackages == packageCount, "Mismatching number of packages in restable - expecting %d, got %d", packageCount, foundPackages);
	}

	/**
	 * Removes public flags for all given removeList resource ids.
	 */
	public void unsetPublicFlags(Set<Long> removeList) {
		final int start = packagesOff;

		pos = start;

		for (ChunkDesc pChunk : findChunks(start, buf.length - start)) {
			if (pChunk.type != Constants.RES_TABLE_PACKAGE_TYPE) continue;

			// The +2 steps over the chunk type to read the header size; the package id is then the
			// low byte of its 32-bit id field.
			pos = pChunk.off + 2;
			final int headerSz = readU16();
			skip(4); // skipping chunk size
			final int packageId = readU8();

			for (ChunkDesc chunk : findChunks(pChunk.off + headerSz, pChunk.len - headerSz)) {

				if (chunk.type == Constants.RES_TABLE_TYPE_SPEC_TYPE) {
					pos = chunk.off;
					skip(8); // skipping chunk type, header size and chunk size
					final int typeId = readU8();
					skip(3);
					final long entryCount = readU32();

					final long[] flags = new long[(int) entryCount];

					for (int i = 0; i < entryCount; i++) {
						flags[i] = readU32();

						// Packs the id as 0xPPTTEEEE, e.g. package 0x7f, type 0x02, index 5 gives
						// 0x7f020005.
						final long resid = (packageId << 24) + (typeId << 16) + i;
						if (removeList.contains(resid)) {
							flags[i] &= ~Constants.SPEC_FLAG_PUBLIC;
							// Steps back over the flags just read, so putU32 overwrites them in
							// place.
							skip(-4);
							putU32(flags[i]);
						}
					}
				} else if (chunk.type == Constants.RES_TABLE_TYPE_TYPE) {
					pos = chunk.off;
					skip(8); // skipping chunk type, header size and chunk size
					final int typeId = readU8();
					skip(3);
					final long entryCount = readU32();
					final int entriesStart = (int) readU32();

					// The u32 entry offset array starts right after the type chunk header.
					pos = chunk.off + chunk.headerSz;
					final int[] entryOffs = new int[(int) entryCount];

					for (int i = 0; i < entryCount; i++) {
						entryOffs[i] = (int) readU32();
					}

					for (int i = 0; i < entryCount; i++) {
						// An offset of 0xFFFFFFFF becomes -1 after the int cast and marks an index
						// with no entry in this chunk.
						if (entryOffs[i] == -1) continue;

						// Entry offsets are relative to entriesStart, which is relative to the
						// chunk start.
						pos = chunk.off + entriesStart + entryOffs[i];
						skip(2); // skipping entry size
						int entryFlags = readU16();

						final long resid = (packageId << 24) + (typeId << 16) + i;
						if (removeList.contains(resid)) {
							entryFlags &= ~Constants.ENTRY_FLAG_PUBLIC;
							// Steps back over the flags field, so the cleared value replaces it in
							// place.
							skip(-2);
							putU16(entryFlags);
						}
					}
				}
			}

		}
	}

	// finds chunks within the given bounds
	private List<ChunkDesc> findChunks(int start, long len) {
		List<ChunkDesc> ret = new ArrayList<ChunkDesc>();

		// pos is restored on return, so callers keep their cursor.
		final int rewind = pos;

		pos = start;

		// Each chunk starts with an 8-byte header whose size counts the whole chunk, so skipping
		// size-8 lands on the next one.
		while (pos < start + len - 8) {
			final int off = pos;
			final int type = readU16();
			final int headerSz = readU16();
			final long size = readU32();
			ret.add(new ChunkDesc(off, type, headerSz, size));

			skip((int) (size - 8));
		}

		pos = rewind;

		return ret;
	}

	private long readU32() {
		// Assembled in a long so values of 2^31 and above stay non-negative.
		return readU8() + (((long) readU8()) << 8) + (((long) readU8()) << 16) + (((long) readU8()) << 24);
	}

	private int readU16() {
		return readU8() + (readU8() << 8);
	}

	private int readU8() {
		return buf[pos++] & 0xFF;
	}

	private void putU32(long u32) {
		putU8((int) (u32 & 0xFF));
		putU8((int) ((u32 >>> 8) & 0xFF));
		putU8((int) ((u32 >>> 16) & 0xFF));
		putU8((int) ((u32 >>> 24) & 0xFF));
	}

	private void putU16(int u16) {
		putU8(u16 & 0xFF);
		putU8((u16 >>> 8) & 0xFF);
	}

	private void putU8(int u8) {
		buf[pos++] = (byte) (u8 & 0xFF);
	}

	private void skip(int numBytes) {
		pos += numBytes;
	}

	private void check(boolean expr, String message, Object... args) {
		if (!expr) throw new IllegalStateException(String.format(message, args));
	}

	private class ChunkDesc {
		private final int off;
		private final int type;
		private final int headerSz;
		private final long len;

		private ChunkDesc(int off, int type, int headerSz, long len) {
			this.off = off;
			this.type = type;
			this.headerSz = headerSz;
			this.len = len;
		}
	}
}
