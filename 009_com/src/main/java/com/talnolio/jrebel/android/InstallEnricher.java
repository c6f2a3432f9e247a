package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

import org.joda.time.DateTime;

/**
 * The user's traits on installing a new version of the app with JRebel.
 */
public final class InstallEnricher implements PropsEnricher {
    @Override
    public void enrich(Props props) {
        props.put("Last Install", DateTime.now().toString());
    }
}
