/*
 * Detects added and changed zip resources by keeping, per entry name, the CRC from the zip entry
 * and an Adler-32 sum of the bytes. It works on the maps passed in and returns them live from its
 * getters. record stores both values, and update2 compares and refreshes them, returning a
 * ChangeStatus.
 */
package com.talnolio.jrebel.android;

import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores crc's of resources in the classpath and uses them to detect changes.
 * 
 * 
 */
public class ResourceChecksums implements ChecksumTracker {
	private static final Logger logger = LoggerFactory.getLogger(ResourceChecksums.class);
	
	private final Map<String, Long> crcs;
	private final Map<String, Long> checksums;
	
	public ResourceChecksums(Map<String, Long> crcs, Map<String, Long> checksums) {
		this.crcs = crcs;
		this.checksums = checksums;
	}
	
	@Override
	public final void record(Resource resource) {
		// Only ZipClassFile resources are accepted, because both the CRC and the content come from
		// a zip entry.
		if (!(resource instanceof ZipClassFile))
			throw new IllegalStateException("Can only process resources from zip files");
		
		ZipClassFile zipResource = (ZipClassFile) resource;
		String name = zipResource.entry.getName();
		
		crcs.put(name, zipResource.entry.getCrc());
		checksums.put(name, adler32(zipResource.getBytes()));
	}
	
	@Override
	public final ChangeStatus update2(Resource resource) {
		String name = resource.getName();
		
		if (!(resource instanceof ZipClassFile))
			throw new IllegalStateException("Can only process resources from zip files");
		
		ZipClassFile zipResource = (ZipClassFile) resource;
		Long crc = crcs.get(name);
		
		// For example, a stored CRC of 10 against an entry CRC of 12 gives CHANGED and refreshes
		// both values, while equal CRCs fall through to an Adler-32 check of the content.
		if (crc != null) {
			// if stored crc is different from current crc
			if (crc != zipResource.entry.getCrc()) {
				crcs.put(name, zipResource.entry.getCrc());
				checksums.put(name, adler32(zipResource.getBytes()));
				logger.trace("Resource {} has new crc", name);
				return ChangeStatus.CHANGED;
				
			} else {
				// This assumes a name with a CRC also has a stored sum; if it does not, unboxing
				// the missing value throws a NullPointerException.
				long storedChecksum = checksums.get(name);
				long actualChecksum = adler32(zipResource.getBytes());
				
				if (storedChecksum != actualChecksum) {
					checksums.put(name, actualChecksum);
					logger.trace("Resource {} has new checksum", name);
					return ChangeStatus.CHANGED;
				}
				
				return ChangeStatus.UNCHANGED;
			}
			
		} else {
			crcs.put(name, zipResource.entry.getCrc());
			checksums.put(name, adler32(zipResource.getBytes()));
			// crc is always null on this branch, so the log shows null.
			logger.trace("Resource {} was added {}", name, crc);
			return ChangeStatus.ADDED;
		}
	}

	@Override
	public final Map<String, Long> getChecksums() {
		return crcs;
	}

	@Override
	public final Map<String, Long> getTimestamps() {
		return checksums;
	}
	
	private static long adler32(byte[] buf) {
		Checksum checksum = new Adler32();
    checksum.update(buf, 0, buf.length);
    return checksum.getValue();
	}
	
}
