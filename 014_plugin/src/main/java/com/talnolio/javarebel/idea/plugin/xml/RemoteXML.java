/*
 * Represents the rebel-remote.xml descriptor of a module. getInstance keeps one instance per
 * Module object, and enableRemoting simply generates. Generation stops with a popup when the
 * module has no facet, or when secure mode is on and the configured key pair fails a
 * sign-and-verify check. It stops silently when no folder is known. Otherwise the descriptor is
 * written to the file that XMLEntity resolves, and the file is then opened in an editor.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.HexUtil;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;

import org.jetbrains.annotations.NotNull;

public class RemoteXML extends XMLEntity {
  /**
   * The map compares keys by identity, the same way as RebelXML's map.
   */
  private static IdentityHashMap<Module, RemoteXML> map = new IdentityHashMap<Module, RemoteXML>();
  private Module module;
  public static synchronized RemoteXML getInstance(Module module) {
    RemoteXML instance = map.get(module);
    if (instance == null) {
      instance = new RemoteXML(module);
      map.put(module, instance);
    }
    return instance;
  }

  private RemoteXML(@NotNull Module module) {
    super(module, "rebel-remote.xml");
    this.module = module;
  }

  public void enableRemoting() {
    generate();
  }

  public void disableRemoting() {
    if (getXMLFolder(module) == null) return;
  }

  public void generate() {
    // With no known folder there is no target file, so nothing is written.
    if (getXMLFolder(module) == null) return;
    final JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet == null) {
      PopupManager.create(module.getProject()).setText("Must set up remoting first from JRebel facet.").setShowAlways().execute();
      return;
    }
    RebelRemoteEditor editor = new RebelRemoteEditor(module.getName());
    // Keys are only checked in secure mode, and any other mode writes the descriptor directly.
    if (((JRebelFacetConfiguration) facet.getConfiguration()).isSecure()) {
      try {
        // A failed check is thrown so that it shares one popup path with key-parsing errors.
        if (!verify(((JRebelFacetConfiguration) facet.getConfiguration()).getPrivateKey(), ((JRebelFacetConfiguration) facet.getConfiguration()).getPublicKey()))
          throw new IllegalArgumentException();
      } catch (Exception e) {

        PopupManager.create(module.getProject()).setText("Invalid keys, can not create rebel-remote.xml.").setShowAlways().execute();
        return;
      }
    }
    write(editor, getFile(), module);
  }

  public void write(final RebelRemoteEditor editor, final File remotingFile, final Module module) {

    // The file is written with java.io under the application write lock. The
    // refreshAndFindFileByIoFile call below makes the new file visible to the IDE before it is
    // opened.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        try {
          editor.generateXml(new BufferedOutputStream(new FileOutputStream(remotingFile)), true);
          // If the file is still missing after writing, that is reported through the same popup
          // and log as any other failure.
          if (remotingFile.isFile()) {
            PopupManager.create(module.getProject()).setText("Generated rebel-remote.xml successfully.<br/> You need to deploy it to remote server to be able to use<br/> <a href=\"http://remoting-docs.example/remoting/\">JRebel remoting</a>").execute();
            VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(remotingFile);
            if (file != null) {
            FileEditorManager.getInstance(module.getProject()).openFile(file,true);
            }
          } else throw new IOException("Generating rebel-remote.xml failed.");
        } catch (Exception e) {
          PopupManager.create(module.getProject()).setText(e.getMessage()).setBadColor().execute();
          RebelLog.error(e);
        }
      }
    });
  }

  /**
   * Signs a fixed byte string with the private key and checks the signature with the public key,
   * so it returns true only when the two hex-encoded keys form a pair. Bad hex or bad key data
   * returns false rather than throwing.
   */
  private boolean verify(String privateKey, String publicKey) {
    byte[] testData = "Tilulilu".getBytes();
    try {
      byte[] privateBytes = HexUtil.fromHex(privateKey);
      byte[] publicBytes = HexUtil.fromHex(publicKey);
      byte[] signature = RSAHelper.sign(testData, privateBytes);
      return RSAHelper.verify(testData, signature, publicBytes);
    } catch (Exception e) {
      return false;
    }
  }
}
