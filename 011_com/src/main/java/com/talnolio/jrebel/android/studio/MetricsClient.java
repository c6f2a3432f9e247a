package com.talnolio.jrebel.android.studio;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The base of a metrics reporter: the properties of the user (from the contributors given) and the events, handed to
 * the backend under the reporter's distinct id.
 */
abstract class MetricsClient implements MetricsReporter {

    private final MetricsBackend backend;
    private final List<PropertiesContributor> contributors;

    MetricsClient(MetricsBackend backend, List<PropertiesContributor> contributors) {
        this.backend = backend;
        this.contributors = contributors;
    }

    public abstract String getLicenseKey();

    @Override
    public String getName() {
        return getLicenseKey();
    }

    /** Adds the contributors to the user's properties and sends them. */
    @Override
    public void report(PropertiesContributor... properties) {
        contributors.addAll(Arrays.asList(properties));
        sendProperties(buildProperties());
    }

    public void reportProperties(PropertiesContributor... properties) {
        report(properties);
    }

    public void addProperties(PropertiesContributor contributor) {
        report(contributor);
    }

    void sendContributors(List<PropertiesContributor> properties) {
        report(properties.toArray(new PropertiesContributor[0]));
    }

    /** The user's properties, from every contributor so far. */
    EventProperties buildProperties() {
        EventProperties.Builder builder = EventProperties.builder();
        for (PropertiesContributor contributor : contributors) {
            contributor.accept(builder);
        }
        return builder.build();
    }

    void sendProperties(EventProperties properties) {
        backend.updateProperties(getLicenseKey(), properties);
    }

    void sendEvent(Event2 event) {
        backend.sendEvent(event);
    }

    static void addThrowable(EventProperties.Builder builder, String suffix, Throwable e) {
        builder.putProperty("Exception" + suffix, PropertyValue2.ofString(e.getClass().getName()));
        builder.putProperty("Exception message" + suffix, PropertyValue2.ofString(e.getMessage()));
        builder.putProperty("Stack trace" + suffix, PropertyValue2.ofString(ExceptionUtils.getStackTrace(e)));
    }

    @Override
    public void logError(String message, Throwable throwable) {
        EventProperties.Builder builder = EventProperties.builder();
        builder.putAllProperties(buildProperties().getProperties());
        builder.putProperty("Log Message", PropertyValue2.ofString(message));
        addThrowable(builder, "", throwable);
        sendEvent(Event2.create(getLicenseKey(), EventType.UNEXPECTED_ERROR_OCCURRED, builder.build()));
    }

    @Override
    public void close() throws IOException {
        backend.close();
    }
}
