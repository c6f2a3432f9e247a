package com.talnolio.jrebel.android;

/**
 * Sends the service's events to the metrics: the install at a start's end, each reload, each prepared restart and the errors.
 */
public class MetricsListener extends NoOpListener {

  private final MetricsSink metrics;
  private final ExecutionState state;

  public MetricsListener(MetricsSink metrics, ExecutionState state) {
    this.metrics = metrics;
    this.state = state;
  }

  @Override
  public final void onStop() {
    metrics.trackInstalled(new GradleStatsReporter(state), state.installed);
  }

  @Override
  public final void onStep(ReloadReport report) {
    metrics.trackReloaded(new ReloadStatsReporter(report));
  }

  @Override
  public final void onProgress(AgentLoadStats loadStats) {
    metrics.trackRestartPrepared(new LoadStatsReporter(loadStats));
  }

  @Override
  public final void onError(Throwable throwable) {
    metrics.trackError(throwable.toString(), throwable);
  }

  @Override
  public final void onFailure(Throwable throwable) {
    metrics.trackError(throwable.toString(), throwable);
  }
}
