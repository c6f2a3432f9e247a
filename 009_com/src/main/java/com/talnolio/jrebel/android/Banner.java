package com.talnolio.jrebel.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start banner: version and the build's validity message.
 */
public final class Banner {
    public static final Logger log = LoggerFactory.getLogger(Banner.class);

    public final String version;
    public final String message;

    public Banner(String version, String message) {
        this.version = version;
        this.message = message;
    }
}
