/*
 * Sends files to the session's API under one transaction id and then commits them. Each upload
 * posts a file with transaction, optimize flag, per-instance id, label and optional anonymous
 * parameters. It requires the literal response "OK" and wraps NoHttpResponseException for
 * RetryingCallable. commit runs only if an upload was attempted: it requests a load of the
 * transaction, merges the returned LoadResult and timeline into the statistics and session, and
 * adds the client-side delay to resultTime. Uploads are expected before commit, since commit
 * returns at once when nothing was sent.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.runtime.json.LoadResult;
import com.talnolio.jrebel.android.runtime.json.Report;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.talnolio.jrebel.android.util.retry.RetryException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import org.apache.http.NoHttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Uploader {
	private static final Logger logger = LoggerFactory.getLogger(Uploader.class);
	
	/**
	 * Gives uploads ids 1, 2, 3 and so on within this uploader.
	 */
	private final AtomicInteger uploadCount = new AtomicInteger();
	private final AppRuntime session;
	private final AgentLoadStats statistics;
	private final String transactionId;
	/**
	 * Set at the start of every upload attempt, before the request, and read by commit.
	 */
	private volatile boolean sent;

	/**
	 * ResourceUpToDateCheck reads this to decide whether to reuse the device's current section.
	 */
	final boolean restart;
	/**
	 * ResourceUpToDateCheck derives the session resource version from this report; it may be null,
	 * as RestartCoordinator passes null.
	 */
	final Report report;

	/**
	 * Read on each attempt, so a change affects only requests sent afterwards.
	 */
	public volatile boolean optimize;
	
	public Uploader(AppRuntime session, Report report, String transactionId, AgentLoadStats statistics, boolean restart) {
		this.session = session;
		this.report = report;
		this.transactionId = transactionId;
		this.statistics = statistics;
		
		this.restart = restart;
	}
	
	/**
	 * Send file upload to the server.
	 */
	@SneakyThrows
	public final void upload(final UploadItem upload) {
		// Computed outside the callable, so retries resend the same id.
		final String id = String.valueOf(this.uploadCount.incrementAndGet());
		
		new RetryingCallable<Void>(new Callable<Void>() {
			@Override
			public final Void call() throws IOException {
				try {
					Stopwatch stopwatch = Stopwatch.createStarted();
					Uploader.this.sent = true;
					
					Path file = upload.path;
					
					Map<String, String> params = new HashMap<>();
					params.put("transaction", Uploader.this.transactionId);
					params.put("optimize", String.valueOf(Uploader.this.optimize));
					params.put("id", String.valueOf(id));
					params.put("label", upload.label);
					if (upload.anonymous != null) {
						params.put("anonymous", upload.anonymous);
					}
					
					ApiRequest request = Uploader.this.session.api().postFile("upload", params, file);
					// 600000 ms is a ten-minute timeout.
					String response = request.setTimeout(600000).readString();
					
					// Any body other than exactly "OK", including null, raises
					// IllegalStateException.
					if (!"OK".equals(response)) {
						throw new IllegalStateException("Unexpected response: " + response);
					}

					long sendTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
					// Send time is combined into resultTime through ClassNameMapper.sum.
					Uploader.this.statistics.resultTime = ClassNameMapper.sum(new Long[] { Uploader.this.statistics.resultTime, sendTime });
					logger.debug("File sent in {} ms.", sendTime);
					return null;
				} catch (NoHttpResponseException e) {
					logger.debug("Retrying uploading due to {}", e.toString());
					throw new RetryException(e);
				}
			}
		}, Delays.constant(0L), 3).call();
	}
	
	public final void commit() {
		// Without any upload attempt, no load request is made and the statistics stay unchanged.
		if (!this.sent) {
			return;
		}
		
		Timeline timeline = this.session.timeline;
		Worker worker = timeline.addWorker("Service Loader");
		Task task = worker.addTask("Commit");
		
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.debug("Committing sent files.");
		ApiRequest request = this.session.api().get("load", "transaction", this.transactionId);
		String response = request.setTimeout(600000).readString();
		logger.debug("Load result: {}", response);
		
		task.finish();
		
		long totalTime = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
		LoadResult result = JsonCodec.fromJson(response, LoadResult.class);
		// The first commit stores the result; later commits add into it.
		if (this.statistics.loadResult == null) {
			this.statistics.loadResult = result;
		} else {
			this.statistics.loadResult.add(result);
		}
		
		// The server-side timeline is merged relative to the local Commit task.
		this.session.timeline.merge(result.timeline, task);
		
		// Example: a total of 1500 ms locally against a server total of 1200 ms gives 300 ms of
		// client delay.
		long clientDelay = totalTime - result.getTotal();
		this.statistics.resultTime = ClassNameMapper.sum(new Long[] { this.statistics.resultTime, clientDelay });
		// Only None is promoted to Upload; any other stage is kept.
		if (this.statistics.stage == AgentLoadStats.Stage.None) {
			this.statistics.stage = AgentLoadStats.Stage.Upload;
		}
	}
}
