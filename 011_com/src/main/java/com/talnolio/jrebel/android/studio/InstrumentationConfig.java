/*
 * Holds a set of instrumentation features and converts it to and from properties, with one boolean
 * key per feature.
 */
package com.talnolio.jrebel.android.studio;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class InstrumentationConfig {

    public abstract Set<InstrumentationFeature> getInstrumentedFeatures();

    public static InstrumentationConfig of(Set<InstrumentationFeature> instrumented) {
        return new DisableInstrumentingImpl(instrumented);
    }


    public static class InstrumentationConfigAdapter extends TypeAdapter2<InstrumentationConfig> {

        @Override
        public void writeProperties(PropertiesWriter out, String basePropertyName, InstrumentationConfig value) {
            // Writes "true" under the key of each feature in the set and nothing for the rest;
            // basePropertyName is not used in either direction.
            for (InstrumentationFeature instrumented : value.getInstrumentedFeatures()) {
                out.setProperty(instrumented.getPropertyName(), Boolean.TRUE.toString());
            }
        }

        @Override
        public InstrumentationConfig readProperties(PropertiesReader in, String basePropertyName) {

            Set<InstrumentationFeature> instrumentedFeatures = new LinkedHashSet<>();

            // Any value of disableInstrumentingAny, even "false", selects all features and skips
            // the per-feature keys.
            if (in.getProperty("disableInstrumentingAny") != null) {
                instrumentedFeatures.addAll(Arrays.asList(InstrumentationFeature.values()));
            } else {
                for (InstrumentationFeature feature : InstrumentationFeature.values()) {
                    String value = in.getProperty(feature.getPropertyName());
                    if (value != null) {
                        // Only text that parseBoolean accepts counts: "TRUE" adds the feature,
                        // while "yes" or "1" leaves it out, as does a missing key.
                        if (Boolean.parseBoolean(value)) {
                            instrumentedFeatures.add(feature);
                        }
                    }
                }
            }

            return of(instrumentedFeatures);
        }
    }
}
