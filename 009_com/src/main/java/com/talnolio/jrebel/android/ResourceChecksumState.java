/*
 * Holds the two per-resource maps, entry CRCs and Adler-32 sums, between checks. snapshot and
 * createChecker hand out copies, so a checker can update its own maps without touching this state,
 * and restore copies a tracker's maps back in afterwards.
 */
package com.talnolio.jrebel.android;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tracks incremental changes to resources, stores checksums and checksum updates.
 * 
 * 
 */
public final class ResourceChecksumState implements Serializable {

	private Map<String, Long> crcs = new HashMap<>();
	private Map<String, Long> checksums = new HashMap<>();

	public final AdlerChecksumTracker snapshot() {
		return new AdlerChecksumTracker(new HashMap<>(crcs), new HashMap<>(checksums));
	}

	public final ResourceChecksums createChecker() {
		return new ResourceChecksums(new HashMap<>(crcs), new HashMap<>(checksums));
	}

	public final void restore(ChecksumTracker snapshot) {
		// getChecksums refills crcs and getTimestamps refills checksums; ResourceChecksums returns
		// its CRC and Adler maps from those two, so a round trip keeps each map in its own place.
		Map<String, Long> crcMap = snapshot.getChecksums();
		crcs.clear();
		crcs.putAll(crcMap);
		
		Map<String, Long> checksumMap = snapshot.getTimestamps();
		checksums.clear();
		checksums.putAll(checksumMap);
	}
	
	/**
	 * Removes every name missing from the set, e.g. resources deleted since the last check.
	 */
	public final void retainOnly(Set<String> resources) {
		crcs.keySet().retainAll(resources);
		checksums.keySet().retainAll(resources);
	}
	
	public final void clear() {
		crcs.clear();
		checksums.clear();
	}
	
}
