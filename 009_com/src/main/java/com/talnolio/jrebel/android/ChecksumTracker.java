/*
 * Contract for recording a resource's baseline and classifying later versions, backed by per-path
 * timestamp and checksum maps.
 */
package com.talnolio.jrebel.android;

import java.util.Map;

public interface ChecksumTracker {

    void record(Resource resource);

    ChangeStatus update2(Resource resource);

    Map<String, Long> getChecksums();

    Map<String, Long> getTimestamps();

}
