/*
 * Prepares the next app restart in the background and hands the result to the main flow.
 * prepareRestart submits a task on the session executor. That task instruments the current changes
 * against the metadata callback and uploads the produced classes under a new "prepare-restart-N"
 * transaction. processChanges waits for that task and, if it finished instrumenting, moves the
 * metadata session state into the primary callback. After the superclass processing it deep-copies
 * primary's state back into metadata, so each callback works on its own state. processChanges and
 * doPrepareRestart both synchronize on this instance, and volatile fields publish the future and
 * cancellation token across threads.
 */
package com.talnolio.jrebel.android;

import com.google.common.util.concurrent.SettableFuture;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.util.retry.OutOfRetriesException;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public final class RestartCoordinator extends ClassChangeProducer {
	final AgentLoadStats statistics;
	final Listener restartHandler;
	
	/**
	 * Numbers transaction ids: the first preparation uses "prepare-restart-1".
	 */
	private final AtomicInteger restartCount = new AtomicInteger();
	private final ClassLoadingCallback metadata;
	/**
	 * Set when background instrumenting completes; consumed and cleared by processChanges.
	 */
	private boolean instrumented;
	/**
	 * The last submitted preparation; it is not cleared, so later waits find it done and return at
	 * once.
	 */
	private volatile Future<Void> prepareFuture;
	/**
	 * Token of the instrumentation in progress, null otherwise; read by cancelInstrumenting from
	 * other threads.
	 */
	private volatile CancellationToken instrumenter;
	
	public RestartCoordinator(AppRuntime session, ClassLoadingCallback primary, MetadataFactory metadataFactory,
			ClassLoadingCallback metadata, AgentLoadStats statistics, Listener restartHandler) {
		super(session, primary, metadataFactory);
		this.metadata = metadata;
		this.statistics = statistics;
		this.restartHandler = restartHandler;
	}
	
	@Override
	protected final boolean processChanges(Subscriber<? super ClassUpload> subscriber, AtomicBoolean stopped) throws IOException {
		// Waits before taking the lock, since doPrepareRestart holds the same lock while
		// preparing.
		waitForInstrumenting();
		
		synchronized (this) {
		
		if (this.instrumented) {
			this.instrumented = false;
			
			// Primary takes over the state that the background instrumentation built.
			this.primary.setSessionState(this.metadata.getSessionState());
			
			// Drop the cached state so that it is cloned again below.
			this.metadata.getSessionState().state = null;
		}
		
		boolean restarted;
		
		// The state is cloned when a restart happened or metadata holds no state, and the handover
		// above always nulls it. So a handover is always followed by a clone.
		if ((restarted = super.processChanges(subscriber, stopped)) || this.metadata.getSessionState().state == null) {
			Task task = this.session.timeline.addWorker("Service Loader").addTask("Clone Metadata");
			// A deep copy keeps later background instrumenting from changing primary's state.
			this.metadata.setSessionState(this.primary.getSessionState().deepCopy());
			
			task.finish();
		}
		
		return restarted;
		}
	}
	
	/**
	 * A new preparation is submitted only after the previous one, if still running, has finished.
	 */
	public final void prepareRestart() {
		waitForInstrumenting();
		
		this.prepareFuture = this.session.executor.submit(new PrepareRestartTask());
	}
    
	public final void cancelInstrumenting() {
		// Reads the volatile field once, so the null check and cancel use the same token.
		CancellationToken instrumenter = this.instrumenter;
		
		if (instrumenter != null) {
			this.logger.debug("Cancelling instrumenting changes.");
			instrumenter.cancel();
		}
	}
	
	/**
	 * Returns immediately if nothing was submitted or it already finished, so a failure is only
	 * rethrown here if the task was still running when waited on.
	 */
	private void waitForInstrumenting() {
		Future<Void> prepareFuture = this.prepareFuture;
		if (prepareFuture == null) {
			return;
		}
		
		try {
			
			if (!prepareFuture.isDone()) {
				this.logger.debug("Waiting until instrumenting is finished.");
				prepareFuture.get();
			}
			
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Notifies the handler, resets statistics and uploads instrumented classes through a fresh
	 * uploader with no report and restart false. It then blocks on the future until the observer
	 * completes or fails. Cancellation and interruption causes are logged and swallowed; other
	 * failures are rethrown.
	 */
	final synchronized void doPrepareRestart() {
		try {
			this.restartHandler.onFinish();
			
			this.logger.debug("Started preparing for next restart.");
	        
			this.statistics.reset();
			final Uploader restartUploader = new Uploader(this.session,
	                null,
	                "prepare-restart-" + this.restartCount.incrementAndGet(),
	                this.statistics,
	                false);
			
			// Carries the observer's outcome back to this thread, which waits on it below.
			SettableFuture<Void> future = SettableFuture.create();
			Observable.create(new Observable.OnSubscribe<ClassUpload>() {
				@Override
				public final void call(Subscriber<? super ClassUpload> subscriber) {
					RestartCoordinator.this.logger.debug("Instrumenting changes.");
					
					CancellationToken cancellation = CancellationToken.create();
					// Published so cancelInstrumenting can reach it; cleared in finally whether
					// instrumenting succeeds or fails.
					RestartCoordinator.this.instrumenter = cancellation;
					try {
						RestartCoordinator.this.instrumentChanges(
								RestartCoordinator.this.metadata, RestartCoordinator.this.changeSource.current(), cancellation, subscriber);
						// Set only after a successful run, so processChanges adopts metadata state
						// only from complete instrumentation.
						RestartCoordinator.this.instrumented = true;
						
						RestartCoordinator.this.logger.debug("Finished instrumenting.");
					} catch (Throwable e) {
						// Routes the failure to the observer's onError, which fails the future.
						subscriber.onError(e);
					} finally {
						RestartCoordinator.this.instrumenter = null;
					}
				}
			}).observeOn(Schedulers.io()).subscribe(new Observer<ClassUpload>() {
				// True once any batch uploaded, so commit is skipped when nothing was sent.
				private boolean uploaded;
				// The first non-network upload failure; reported when the stream completes.
				private Throwable failure;
				
				@Override
				public final void onCompleted() {
					try {
						if (this.failure != null) {
							// A recorded upload failure turns normal completion into a failed
							// future.
							throw new ExecutionException(this.failure);
						}
						
						if (this.uploaded) {
							try {
								// commit() may throw it undeclared.
								if (false) {
									throw (ConnectException) null;
								}
								restartUploader.commit();
							} catch (ConnectException e1) { // NOPMD
								RestartCoordinator.this.logger.debug("Committing uploads failed: {}", e1.toString());
							}
						}
						RestartCoordinator.this.restartHandler.onProgress(RestartCoordinator.this.statistics);
						
						future.set(null);
					} catch (Throwable e) {
						future.setException(e);
					}
				}
				
				@Override
				public final void onError(Throwable e) {
					future.setException(e);
				}
				
				@Override
				public final void onNext(ClassUpload classes) {
					try {
						// upload() may throw it undeclared.
						if (false) {
							throw (ConnectException) null;
						}
						RestartCoordinator.this.logger.debug("Sending classes for restart: {}", classes);
						
						restartUploader.upload(classes);
						this.uploaded = true;
					} catch (ConnectException | OutOfRetriesException e) { // NOPMD
						RestartCoordinator.this.logger.debug("Sending changes failed: {}", e.toString());
					} catch (Throwable e) {
						RestartCoordinator.this.logger.error("Sending changes failed:", e);
						if (this.failure == null) {
							this.failure = e;
						}
					}
				}
			});
			
			try {
				
				future.get();
				
			} catch (ExecutionException e) {
				Throwable realCause = e.getCause();
				
				// Cancelled or interrupted instrumenting counts as a normal end of preparation.
				if (realCause instanceof CancellationException || realCause instanceof InterruptedException) {
					this.logger.debug("Cancelled instrumenting.");
				} else {
					throw e;
				}
			}
			
			this.logger.debug("Finished preparing for next restart.");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Runs doPrepareRestart on the executor; failures are logged at debug and rethrown so the
	 * returned future holds them.
	 */
	final class PrepareRestartTask implements Callable<Void> {
		private Void runPrepare() {
			try {
				RestartCoordinator.this.doPrepareRestart();
				return null;
			} catch (Throwable e) {
				RestartCoordinator.this.logger.debug("Failed to prepare for next restart:", e);
				throw e;
			}
		}
		
		@Override
		public final Void call() {
	        return this.runPrepare();
	    }
	}
}
