package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

import org.joda.time.DateTime;

/**
 * The user's traits on a reload.
 */
public final class ReloadEnricher implements PropsEnricher {
    @Override
    public void enrich(Props props) {
        props.put("Last Reload", DateTime.now().toString());
    }
}
