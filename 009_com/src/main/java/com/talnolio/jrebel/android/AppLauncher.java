package com.talnolio.jrebel.android;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.github.segmentio.AnalyticsClient;
import com.github.segmentio.Config;
import com.github.segmentio.models.Props;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service once its settings, layout and license are checked: starts the app with JRebel on the device.
 */
public final class AppLauncher {
    private static final Logger log = LoggerFactory.getLogger(AppLauncher.class);

    public final ProjectPathSource paths;
    public final ProjectPaths2 runtimeLayout;
    public final ProjectLayout layout;
    public final DeviceSession device;
    public final BuildConfig settings;
    public final ArtifactVersion version;
    public final CompositeListener listener;
    public final License license;
    public final GradleTaskRunner gradle;
    public final Timeline timeline;
    public final Worker worker;
    public MetricsReporter metrics;
    public final ExecutionState state = new ExecutionState();

    public AppLauncher(ProjectPathSource paths, ProjectPaths2 runtimeLayout, ProjectLayout layout, DeviceSession device,
                       BuildConfig settings, ArtifactVersion version, CompositeListener listener, License license,
                       GradleTaskRunner gradle, Timeline timeline, Worker worker) {
        this.paths = paths;
        this.runtimeLayout = runtimeLayout;
        this.layout = layout;
        this.device = device;
        this.settings = settings;
        this.version = version;
        this.listener = listener;
        this.license = license;
        this.gradle = gradle;
        this.timeline = timeline;
        this.worker = worker;
    }

    public void startService() {
        if (settings.metricsUrl != null && !Boolean.FALSE.equals(settings.enableMetrics)) {
            Props props = new Props();
            new SystemInfoEnricher(version).enrich(props);
            new UserInfoEnricher(license).enrich(props);
            metrics = new MetricsReporter(new AnalyticsClientWrapper(new AnalyticsClient("jr-android", new Config().setHost(settings.metricsUrl))),
                error -> log.debug("Unexpected error:", error), license.uid, props);
            metrics.start();
            Runtime.getRuntime().addShutdownHook(new Thread(metrics::close));
        }
        TimelineUploader uploader = null;
        if (settings.sendTimeline && settings.timelineUrl != null) {
            uploader = new TimelineUploader(new S3Uploader(AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(settings.timelineUrl, "us-east-1")).withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials())).build(), "jr-android"),
                Executors.newSingleThreadExecutor(), license.email, version.version, new TimelineCounts(),
                runtimeLayout.cacheDir().resolve("timeline-counts.json"));
        }
        listener.addListener(new TimelineReportTask(timeline, settings.showTimeline, settings.enableAnonymousTimeline,
            runtimeLayout.secondary, state, uploader));
        log.info("Starting {} ({}) on device {}", layout.getApplicationId(), layout.getApplicationVariant(), device.spec.target);
    }
}
