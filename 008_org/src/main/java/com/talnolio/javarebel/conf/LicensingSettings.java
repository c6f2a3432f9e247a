package com.talnolio.javarebel.conf;

/**
 * The licensing settings (see {@link LicensingConf}).
 */
public interface LicensingSettings {
}
