package com.talnolio.jrebel.android.studio;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides from local settings which features to enable.
 */
public class FeatureFlags {

    private static final Logger LOG = LoggerFactory.getLogger(FeatureFlags.class);

    public static FeatureFlagHolder create(IsolatedGradleBuildSettings options, List<String> temp, int i) {
        NamedFlag flag = FeatureFlagResolver.evaluate(options, new FeatureFlagRule<IsolatedGradleBuildSettings>() {
            @Override
            public String getFlagName() {
                return "enableIsolatedGradleBuild";
            }

            @Override
            public boolean isEnabled(IsolatedGradleBuildSettings options) {
                return Optional.ofNullable(options.getEnableIsolatedGradleBuild()).orElse(true);
            }
        });
        return new FeatureFlagHolder(flag);
    }
}
