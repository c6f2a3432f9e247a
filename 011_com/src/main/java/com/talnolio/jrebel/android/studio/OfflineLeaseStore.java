/*
 * Keeps one offline lease in memory, backed by a file. load decodes the file, converts it to an
 * Activation and keeps it only if the matcher accepts it, deleting the file otherwise. storeLease
 * writes a new lease only when no file exists yet. deleteLease clears both memory and the file.
 */
package com.talnolio.jrebel.android.studio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store method for offline leases
 */
class OfflineLeaseStore implements LeaseStorage {

    private static final Logger LOG = LoggerFactory.getLogger(OfflineLeaseStore.class);

    private final File file;
    private Activation lease;

    OfflineLeaseStore(File file, Activation lease) {
        this.file = file;
        this.lease = lease;
    }

    /**
     * Returns null when the file is missing, cannot be read, fails to close, or is rejected by the
     * matcher. A close failure in the finally block discards an already decoded lease.
     */
    public static Activation load(File offlineLeaseFile, Matcher matcher) {
        if (!offlineLeaseFile.exists()) return null;

        Activation lease;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(offlineLeaseFile));
            OfflineLease offlineData = OfflineLease.ADAPTER.decode(in);
            lease = OfflineLeaseConverter.toOnlineLease(offlineData);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                     in.close();
                } catch (IOException e) {
                    return null;
                }
            }
        }

        // A rejected lease is removed from disk, so the next load finds no file.
        if (!matcher.matches(lease)) {
            LOG.debug("Invalid offline lease signature! Deleting the invalid offline lease.");
            FileUtils.deleteQuietly(offlineLeaseFile);
            return null;
        }

        return lease;
    }

    @Override public Activation getLease() {
        return lease;
    }

    @Override public void storeLease(Activation newLease) throws IOException {
        // Never overwrites: a caller replacing a lease must call deleteLease first.
        if (file.exists()) {
            throw new IllegalStateException("Offline lease file already exists at " + file);
        }

        OutputStream fileOut = null;
        try {
            fileOut = new BufferedOutputStream(new FileOutputStream(file));

            // Convert to offline lease data and write in ProtoBuf format
            OfflineLease offlineData = OfflineLeaseConverter.toOfflineLease(newLease);
            // The in-memory lease changes only after these bytes are written without an exception.
            fileOut.write(offlineData.encode());

            // Store the offline lease
            this.lease = newLease;
        } finally {
            // Cleanup leaking resources
            if (fileOut != null) fileOut.close();
        }
    }

    @Override public void deleteLease() throws IOException {
        LOG.debug("Deleting offline lease from disk");
        // Memory is cleared first, and deleteQuietly does not throw, so the method returns
        // normally even if the file remains.
        this.lease = null;

        // No exception if fails
        FileUtils.deleteQuietly(file);
    }
}
