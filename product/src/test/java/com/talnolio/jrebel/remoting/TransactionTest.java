package com.talnolio.jrebel.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.remoting.RemoteAgentEndpoint;

/**
 * Transactions against the remote agent's endpoint. They start behind the licence check: the IDE has a valid licence.
 */
class TransactionTest {

  @TempDir
  File dir;

  private RemoteAgentEndpoint server;

  @AfterEach
  void stop() {
    server.close();
  }

  private RemoteServerConfiguration serverConf(String password) {
    RemoteServerConfiguration conf = new RemoteServerConfiguration();
    conf.setUrl(server.getUrl());
    conf.setUseServerAuthentication(password != null);
    conf.setServerAuthenticationPassword(password);
    return conf;
  }

  @Test
  void syncsAddedChangedAndDeletedFilesButNotUnchangedOnes() throws Exception {
    server = new RemoteAgentEndpoint("2024.1.0", "secret");
    RemoteAgentEndpoint.Deployment app = new RemoteAgentEndpoint.Deployment(new File(dir, "server/classes"), new File(dir, "server/web"));
    server.deploy("shop", app);
    RemotingFixture fx = new RemotingFixture(dir, "shop");
    RemotingFixture.RemoteModule module = new RemotingFixture.RemoteModule(new RemotingContext(), fx.module, fx.configuration("shop"));
    File cart = RemotingFixture.write(fx.classes, "com/shop/Cart.class", "cart v1");
    RemotingFixture.write(fx.classes, "com/shop/Order.class", "order");
    File index = RemotingFixture.write(fx.web, "index.html", "<html/>");

    Transaction first = new Transaction(module, serverConf("secret"), true);
    first.synchronize();
    assertNull(first.getException());
    assertEquals("cart v1", new String(Files.readAllBytes(new File(app.classesDir, "com/shop/Cart.class").toPath())));
    assertTrue(new File(app.webDir, "index.html").isFile());
    int uploadedFirst = server.getUploadedPaths().size();

    Files.write(cart.toPath(), "cart v2".getBytes());
    index.delete();
    module.collectFilesForSync();
    module.addFilesForSync(new RebelFile(new FileSource(index), "index.html", module.getConf().getWebPaths().get(0).dirs.get(0)), OpType.fileDeleted);
    Transaction second = new Transaction(module, serverConf("secret"), true);
    second.synchronize();

    assertNull(second.getException());
    assertEquals(Arrays.asList("index.html", "com/shop/Cart.class"), server.getUploadedPaths().subList(uploadedFirst, server.getUploadedPaths().size()));
    assertEquals("cart v2", new String(Files.readAllBytes(new File(app.classesDir, "com/shop/Cart.class").toPath())));
    assertFalse(new File(app.webDir, "index.html").exists());
  }

  @Test
  void wrongPasswordIsReported() throws Exception {
    server = new RemoteAgentEndpoint("2024.1.0", "secret");
    server.deploy("shop", new RemoteAgentEndpoint.Deployment(new File(dir, "c"), new File(dir, "w")));
    RemotingFixture fx = new RemotingFixture(dir, "shop");
    RemotingFixture.RemoteModule module = new RemotingFixture.RemoteModule(new RemotingContext(), fx.module, fx.configuration("shop"));

    Transaction tx = new Transaction(module, serverConf("wrong"), true);
    tx.synchronize();

    assertEquals(RemotingException.ErrorCode.ERR_INCORRECT_PASSWORD, tx.getErrorCode());
  }

  @Test
  void failedUploadRollsBackTheTransaction() throws Exception {
    server = new RemoteAgentEndpoint("2024.1.0", null);
    RemoteAgentEndpoint.Deployment app = new RemoteAgentEndpoint.Deployment(new File(dir, "server/classes"), new File(dir, "server/web"));
    server.deploy("shop", app);
    RemotingFixture fx = new RemotingFixture(dir, "shop");
    RemotingFixture.RemoteModule module = new RemotingFixture.RemoteModule(new RemotingContext(), fx.module, fx.configuration("shop"));
    RemotingFixture.write(fx.classes, "com/shop/Cart.class", "cart");
    module.addFilesForSync(new RebelFile(new FileSource(new File(fx.classes, "com/shop/Cart.class")), "com/shop/Cart.class",
        module.getConf().getClassPaths().get(0)), OpType.fileAdded);

    Transaction tx = new Transaction(module, serverConf(null), true);
    tx.setBatchUploadEnabled(false);
    AtomicBoolean rolledBack = new AtomicBoolean();
    tx.addListener(new BaseEventListener() {
      @Override
      public void transactionUploadBegins(Transaction transaction) {
        server.undeploy("shop"); // the application goes away while its files are uploaded
      }

      @Override
      public void rolledBack(boolean success) {
        rolledBack.set(success);
      }
    });
    tx.synchronize();

    assertTrue(rolledBack.get());
    assertFalse(new File(app.classesDir, "com/shop/Cart.class").exists());
  }
}
