package com.talnolio.jrebel.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteServersTest {

  @TempDir
  File dir;

  @Test
  void scheduledSyncReportsEachServersFailure() throws Exception {
    RemotingFixture fx = new RemotingFixture(dir, "scheduled");
    RemotingContext context = new RemotingContext();
    RemotingFixture.RemoteModule module = new RemotingFixture.RemoteModule(context, fx.module, fx.configuration(RemotingFixture.REMOTE_ID));
    RemotingFixture.write(fx.classes, "shop/Cart.class", "cart");
    module.collectFilesForSync();
    SyncOperationSettings settings = new SyncOperationSettings().setManualSync(true);
    for (URI url : new URI[]{RemotingFixture.remoteAgent(), URI.create("http://127.0.0.1:1/app")}) {
      RemoteServerConfiguration conf = new RemoteServerConfiguration();
      conf.setUrl(url);
      settings.getServers().add(conf);
    }
    CompletableFuture<List<Transaction>> failed = new CompletableFuture<>();

    context.getServers().scheduleSync(module, new SyncOperation.Listener() {
      @Override
      public void finished() {
      }

      @Override
      public void finishedTransactions(List<Transaction> all, List<Transaction> failedTransactions, long timeInMs) {
        failed.complete(failedTransactions);
      }
    }, settings);

    Set<RemotingException.ErrorCode> codes = new HashSet<>();
    for (Transaction t : failed.get(30, TimeUnit.SECONDS)) {
      codes.add(t.getErrorCode());
    }
    // this IDE has no licence: the remote agent refuses the sync; the second server can't be reached
    assertEquals(2, codes.size());
    assertTrue(codes.contains(RemotingException.ErrorCode.ERR_NO_VALID_LICENSE), codes.toString());
    assertTrue(codes.contains(RemotingException.ErrorCode.CONNECTION_FAILURE), codes.toString());
  }
}
