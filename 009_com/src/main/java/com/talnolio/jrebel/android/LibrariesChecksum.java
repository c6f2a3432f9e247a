/*
 * Fingerprints a resource container once at creation and can recompute the fingerprint later with
 * the same container and filter. computeChecksums feeds each resource that passes the filter test
 * to a FileStampCollector. It then packs the collector's combined checksum and per-file stamps
 * into a ChecksumSnapshot. ServiceReloader recomputes a snapshot before each reload and compares
 * it with the one stored here.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibrariesChecksum {

    final ResourceContainer source;
    final ChecksumSnapshot checksums;
    final ClassNameFilter filter;

    /**
     * The baseline snapshot is taken here, and this class never replaces it.
     */
    public static LibrariesChecksum create(ResourceContainer resources, ClassNameFilter filter) throws IOException {
        return new LibrariesChecksum(resources, filter, computeChecksums(resources, filter));
    }

    private LibrariesChecksum(ResourceContainer source, ClassNameFilter filter, ChecksumSnapshot checksums) {
        this.source = source;
        this.checksums = checksums;
        this.filter = filter;
    }

    static ChecksumSnapshot computeChecksums(ResourceContainer resources, ClassNameFilter filter) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        FileStampCollector collector = new FileStampCollector() {

            @Override
            public final void accept(Resource resource) {
                // A resource is collected when there is no filter, or when filter.accepts returns
                // false for its name.
                if (filter == null || !filter.accepts(resource.getName())) {
                    super.accept(resource);
                }
            }

        };
        resources.forEachResource(collector);
        long checksum = collector.checksum();
        logger.debug("Found checksum {} in {} ms", checksum, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return new ChecksumSnapshot(checksum, collector.stamps);
    }

    /**
     * Pairs the combined checksum, which is compared first, with the per-file map that is used to
     * log which files differ.
     */
    static final class ChecksumSnapshot {

        public final long checksum;
        public final Map<String, String> fileChecksums;

        private ChecksumSnapshot(long checksum, Map<String, String> fileChecksums) {
            this.checksum = checksum;
            this.fileChecksums = fileChecksums;
        }

    }

    static final Logger logger = LoggerFactory.getLogger(LibrariesChecksum.class);

}
