package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.bundle.DiffClassInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;

/**
 * Produces the uploads of the app's classes for the agent: the whole app when there is no reload state yet (a
 * (re)start), else the classes changed since, through the callback that instruments, dexes and bundles them.
 */
public abstract class ClassChangeProducer {
  protected final Logger logger = LoggerFactory.getLogger(getClass());
  protected final AppRuntime session;
  protected final ClassLoadingCallback primary;
  protected final MetadataFactory changeSource;

  protected ClassChangeProducer(AppRuntime session, ClassLoadingCallback primary, MetadataFactory metadataFactory) {
    this.session = session;
    this.primary = primary;
    this.changeSource = metadataFactory;
  }

  /** Returns true when the whole app was loaded anew (no state to reload from). */
  protected boolean processChanges(Subscriber<? super ClassUpload> subscriber, AtomicBoolean stopped) throws IOException {
    boolean restarted = primary.getSessionState().state == null;
    Bundle bundle = restarted ? primary.loadInitClass(changeSource.initial(), subscriber)
        : instrumentChanges(primary, changeSource.current(), stopped.get() ? cancelled() : NoopCancellationToken.NONE, subscriber);
    if (bundle != null) {
      primary.handleBatch(new ClassBatch(Collections.singletonList(bundle)));
    }
    return restarted;
  }

  protected final Bundle instrumentChanges(ClassLoadingCallback callback, DiffClassInfo current, CancellationToken token,
      Subscriber<? super ClassUpload> subscriber) throws IOException {
    return callback.loadDiffClass(current, subscriber, token);
  }

  private static CancellationToken cancelled() {
    CancellationToken token = CancellationToken.create();
    token.cancel();
    return token;
  }
}
