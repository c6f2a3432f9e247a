/*
 * Adds entries to a given property map in place.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

public interface PropsEnricher {
    void enrich(Props props);
}
