/*
 * Contract that class loading calls back into. It reads and stores cached session metadata,
 * decides for each bundle whether to reload, turns initial or diff class info into bundles while
 * publishing uploads to an Rx subscriber, and receives finished batches.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.bundle.DiffClassInfo;
import com.talnolio.jrebel.android.runtime.json.bundle.InitClassInfo;

import java.io.IOException;

import rx.Subscriber;

public interface ClassLoadingCallback {
  CachedMetadata getSessionState();
  void setSessionState(CachedMetadata metadata);

  boolean shouldReload(Bundle bundle);
  Bundle loadInitClass(InitClassInfo info, Subscriber<? super ClassUpload> uploadsCallback) throws IOException;
  Bundle loadDiffClass(DiffClassInfo info, Subscriber<? super ClassUpload> uploadsCallback, CancellationToken cancellationToken) throws IOException;
  void handleBatch(ClassBatch batch);
}
