package com.talnolio.jrebel.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transactions against the remote agent. They start behind the licence check: the IDE has a valid licence.
 */
class TransactionTest {

  @TempDir
  File dir;

  @AfterEach
  void noPassword() {
    System.clearProperty("rebel.remoting_password");
  }

  private static RemoteServerConfiguration server(String password) throws Exception {
    RemoteServerConfiguration conf = new RemoteServerConfiguration();
    conf.setUrl(RemotingFixture.remoteAgent());
    conf.setUseServerAuthentication(password != null);
    conf.setServerAuthenticationPassword(password);
    return conf;
  }

  private RemotingFixture.RemoteModule module(String name) throws Exception {
    RemotingFixture fx = new RemotingFixture(dir, name);
    return new RemotingFixture.RemoteModule(new RemotingContext(), fx.module, fx.configuration(RemotingFixture.REMOTE_ID));
  }

  @Test
  void syncsAddedChangedAndDeletedFilesButNotUnchangedOnes() throws Exception {
    System.setProperty("rebel.remoting_password", "secret");
    RemotingFixture.RemoteModule module = module("sync");
    File classes = module.getConf().getClassPaths().get(0).getDirFile();
    File web = module.getConf().getWebPaths().get(0).dirs.get(0).getDirFile();
    File cart = RemotingFixture.write(classes, "shop/Cart.class", "cart v1");
    RemotingFixture.write(classes, "shop/Order.class", "order");
    File index = RemotingFixture.write(web, "shop/index.html", "<html/>");

    Transaction first = new Transaction(module, server("secret"), true);
    first.synchronize();
    assertNull(first.getException());
    assertEquals("cart v1", new String(Files.readAllBytes(new File(RemotingFixture.SERVER_CLASSES, "shop/Cart.class").toPath())));
    assertTrue(new File(RemotingFixture.SERVER_WEB, "shop/index.html").isFile());

    Files.write(cart.toPath(), "cart v2".getBytes());
    index.delete();
    module.collectFilesForSync();
    module.addFilesForSync(new RebelFile(new FileSource(index), "shop/index.html", module.getConf().getWebPaths().get(0).dirs.get(0)),
        OpType.fileDeleted);
    Transaction second = new Transaction(module, server("secret"), true);
    List<String> sent = new CopyOnWriteArrayList<>();
    BaseEventListener uploads = new BaseEventListener() {
      @Override
      public void fileUploadStarting(RebelAction action) {
        sent.add(action.rebelFile.getRemotePath());
      }
    };
    second.addListener(uploads);
    second.synchronize();

    assertNull(second.getException());
    assertEquals(Arrays.asList("shop/index.html", "shop/Cart.class"), sent);
    assertEquals("cart v2", new String(Files.readAllBytes(new File(RemotingFixture.SERVER_CLASSES, "shop/Cart.class").toPath())));
    assertFalse(new File(RemotingFixture.SERVER_WEB, "shop/index.html").exists());

    // a new session knows no deployment id or hashes: it compares the server's list with the local files
    RemotingFixture.RemoteModule next = new RemotingFixture.RemoteModule(new RemotingContext(), new RemotingFixture.Module("next session"), module.getConf());
    next.collectFilesForSync();
    Transaction third = new Transaction(next, server("secret"), true);
    sent.clear();
    third.addListener(uploads);
    third.synchronize();

    assertNull(third.getException());
    assertEquals(Arrays.asList(), sent);
  }

  @Test
  void wrongPasswordIsReported() throws Exception {
    System.setProperty("rebel.remoting_password", "secret");
    Transaction tx = new Transaction(module("password"), server("wrong"), true);
    tx.synchronize();

    assertEquals(RemotingException.ErrorCode.ERR_INCORRECT_PASSWORD, tx.getErrorCode());
  }

  @Test
  void failedUploadRollsBackTheTransaction() throws Exception {
    RemotingFixture.RemoteModule module = module("rollback");
    File classes = module.getConf().getClassPaths().get(0).getDirFile();
    File gone = RemotingFixture.write(classes, "shop/Gone.class", "gone");
    module.addFilesForSync(new RebelFile(new FileSource(gone), "shop/Gone.class", module.getConf().getClassPaths().get(0)), OpType.fileAdded);

    Transaction tx = new Transaction(module, server(null), true);
    AtomicBoolean rolledBack = new AtomicBoolean();
    tx.addListener(new BaseEventListener() {
      @Override
      public void transactionUploadBegins(Transaction transaction) {
        gone.delete(); // the file goes away before it is read for the upload
      }

      @Override
      public void rolledBack(boolean success) {
        rolledBack.set(success);
      }
    });
    tx.synchronize();

    assertTrue(rolledBack.get());
    assertFalse(new File(RemotingFixture.SERVER_CLASSES, "shop/Gone.class").exists());
  }

  @Test
  void fileOfARolledBackUploadIsSentByTheNextSync() throws Exception {
    RemotingFixture.RemoteModule module = module("resend");
    File classes = module.getConf().getClassPaths().get(0).getDirFile();
    for (String content : new String[] {"price v1", "price v2"}) { // the first sync is a full one
      File price = RemotingFixture.write(classes, "shop/Price.class", content);
      module.collectFilesForSync();
      Transaction failed = new Transaction(module, server(null), true);
      failed.addListener(new BaseEventListener() {
        @Override
        public void transactionUploadBegins(Transaction transaction) {
          price.delete(); // the upload fails and the transaction is rolled back
        }
      });
      failed.synchronize();

      RemotingFixture.write(classes, "shop/Price.class", content);
      module.collectFilesForSync();
      new Transaction(module, server(null), true).synchronize();
      assertEquals(content, new String(Files.readAllBytes(new File(RemotingFixture.SERVER_CLASSES, "shop/Price.class").toPath())));
    }
  }
}
