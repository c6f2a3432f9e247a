package com.talnolio.jrebel.android.studio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a rule and logs the resulting flag.
 *
 */
public class FeatureFlagResolver {

    private static final Logger LOG = LoggerFactory.getLogger(FeatureFlagResolver.class);

    static NamedFlag evaluate(Toggleable options, FeatureFlagRule rule) {
        String flagName = rule.getFlagName();
        boolean result = rule.isEnabled(options);
        LOG.debug("Enable {} via feature flag: {}", flagName, result);
        return new NamedFlag(flagName, result);
    }

}
