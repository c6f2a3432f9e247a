/*
 * Tracks per-path modification times and Adler-32 checksums of resources in two caller-supplied
 * maps keyed by resource path string, updating both maps in place. record stores a baseline for a
 * path. update2 compares a resource with that baseline and reads its bytes only for a new path or
 * a newer modification time. A newer time with identical content still counts as unchanged, so
 * merely touching a file does not report a change.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.FileConflictException;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.FileSystemException;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdlerChecksumTracker implements ChecksumTracker {

    private static final Logger logger = LoggerFactory.getLogger(AdlerChecksumTracker.class);

    private final Map<String, Long> timestamps;
    private final Map<String, Long> checksums;

    public AdlerChecksumTracker(Map<String, Long> timestamps, Map<String, Long> checksums) {
        this.timestamps = timestamps;
        this.checksums = checksums;
    }

    @Override
    public final Map<String, Long> getChecksums() {
        return timestamps;
    }

    @Override
    public final Map<String, Long> getTimestamps() {
        return checksums;
    }

    @Override
    public final void record(Resource resource) {
        // Overwrites any earlier entry for the path. If the bytes cannot be read, -1 is stored
        // instead of failing. Adler-32 values are never negative, so the next update2 that sees a
        // newer time will report CHANGED.
        String key = resource.getPathString();
        long currentModified = lastModifiedMillis(resource);
        timestamps.put(key, currentModified);
        checksums.put(key, initialChecksum(resource));
    }

    @Override
    public final ChangeStatus update2(Resource resource) {
        String key = resource.getPathString();
        Long knownModfied = timestamps.get(key);
        long currentModified = lastModifiedMillis(resource);
        // A known path whose stored time is at or after the current one is UNCHANGED without
        // hashing, e.g. stored 1500 and current 1500. A FileSystemException makes the current time
        // 0, so a known path that can no longer be read as a file is also UNCHANGED.
        if (knownModfied != null && knownModfied >= currentModified) {
            return ChangeStatus.UNCHANGED;
        }
        // The newer time is kept even if the content turns out equal, so later calls skip hashing
        // until the time moves again. For example, stored 1000 and current 1500 with an equal hash
        // returns UNCHANGED and stores 1500.
        timestamps.put(key, currentModified);
        if (knownModfied != null) {
            long oldHash = checksums.get(key);
            long newHash = adlerChecksum(resource);
            if (oldHash != newHash) {
                logger.trace("Resource {} was updated {} -> {}", key, knownModfied, currentModified);
                checksums.put(key, newHash);
                return ChangeStatus.CHANGED;
            }
            logger.trace("Resource {} was touched {} -> {}", key, knownModfied, currentModified);
            return ChangeStatus.UNCHANGED;
        } else {
            checksums.put(key, adlerChecksum(resource));
            logger.trace("Resource {} was added {}", key, currentModified);
            return ChangeStatus.ADDED;
        }
    }

    private static long adlerChecksum(Resource resource) {
        try {
            return adler32(resource);
        } catch (IOException e) {
            logger.debug("Failed to compute hash for a class file: {}", resource.getPathString(), e);
            throw new FileConflictException("Failed to compute hash for a class file.");
        }
    }

    @SneakyThrows
    private static long initialChecksum(Resource resource) {
        try {
            return adler32(resource);
        } catch (ClosedByInterruptException e) {
            throw e;
        } catch (IOException e) {
            logger.debug("Failed calculating initial fingerprint value for class file", e);
            return -1;
        }
    }

    private static long adler32(Resource resource) throws IOException {
        byte[] bytes = resource.getBytes();
        Checksum checksum = new Adler32();
        checksum.update(bytes, 0, bytes.length);
        return checksum.getValue();
    }

    private static long lastModifiedMillis(Resource resource) {
        try {
            return resource.getLastModifiedTime().toMillis();
        } catch (Exception e) { // a FileSystemException, thrown sneakily by FileResource
            // A missing or inaccessible file reads as time 0; any other exception propagates
            // unchanged.
            if (e instanceof FileSystemException) return 0;
            throw e;
        }
    }

}
