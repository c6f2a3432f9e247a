/*
 * Builds the rebel.xml text for a module and writes it through the IDE's virtual file system. The
 * Module-only overload targets the module's output folder inside a write command. The File
 * overload creates the folder, opens the file in an editor and turns every error into a popup.
 * Both end in the VirtualFile overload, which assembles a classpath entry for the output folder,
 * adds a web section when Java EE support is reported, saves the text as UTF-8 and reinitialises
 * the module's remoting component. The remaining helpers choose a default folder for the
 * descriptors.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.javaee.web.WebRoot;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.talnolio.javarebel.idea.plugin.javaee.JavaeeUtils;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

class RebelXmlUtils {
  public static void generate(final Object requestor, final Module m) {
    // This is the non-test output folder. It is null when the module has no output path yet, and
    // then nothing is generated.
    final VirtualFile out = CompilerPaths.getModuleOutputDirectory(m, false);
    if (out == null) return;
    // Creating and writing the file happens inside a write command, as the virtual file system
    // requires for changes.
    new WriteCommandAction.Simple(m.getProject(), out.getPath(), new PsiFile[0]) {
      public void run() {
        RebelLog.info("Auto-generating rebel.xml to module " + (m.getModuleFile() != null ? m.getModuleFile().getName() : "unknown"));
        try {
          VirtualFile rebelFile = out.findOrCreateChildData(requestor, "rebel.xml");
          generate(requestor, m, rebelFile);
        } catch (IOException e) {
          // Write failures become a popup rather than an exception, so the caller carries on.
          PopupManager.create(m.getProject()).setText("rebel.xml generation failed for module " + m.getName()).setBadColor().execute();
        }
      }
    }.execute();
  }

  public static void generate(final Object requestor, final Module m, final File rebelFile) {
    try {
      // The parent folder of the target is created if it is missing, then the file is found or
      // created inside it.
      VirtualFile outDir = VfsUtil.createDirectoryIfMissing(rebelFile.getParent());
      final VirtualFile f = outDir.findOrCreateChildData(requestor, rebelFile.getName());
      // An asynchronous, non-recursive refresh keeps the virtual file in step with the disk before
      // the file is opened and overwritten.
      f.refresh(true, false);
      FileEditorManager.getInstance(m.getProject()).openFile(f, true);
      generate(requestor, m, f);
    } catch (Exception e) {
      PopupManager.create(m.getProject()).setText(e.getMessage()).setShowAlways().execute();
      RebelLog.error(e);
    }
  }

  public static void generate(final Object requestor, final Module m, final VirtualFile rebelFile) throws IOException {
    ModuleManager.getInstance(m.getProject()).getModules();

    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<application xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.talnolio.com\" xsi:schemaLocation=\"http://www.talnolio.com http://www.talnolio.com/alderaan/rebel-2_0.xsd\">\n");
    sb.append("\n");
    sb.append("\t<classpath>\n");
    // A null output folder produces an explanatory XML comment in place of a dir entry, so a file
    // is still written.
    VirtualFile out = CompilerPaths.getModuleOutputDirectory(m, false);

    if (out != null) {
      // Escaping keeps paths that contain characters such as & or quotes valid as attribute
      // values.
      sb.append("\t\t<dir name=\"").append(StringEscapeUtils.escapeXml(out.getPath())).append("\">\n");
      sb.append("\t\t</dir>\n");
    } else {
      sb.append("\t\t\t<!-- Could not detect module output path, please build or configure the project and try again -->\n");
    }
    sb.append("\t</classpath>\n\n");
    if (JavaeeUtils.isJavaeePresent())
      generateWeb(sb, m);
    sb.append("</application>\n");
    // The charset matches the UTF-8 encoding declared in the header.
    rebelFile.setCharset(Charset.forName("UTF-8"));
    VfsUtil.saveText(rebelFile, sb.toString());
    ((RemotingComponent)m.getComponent(RemotingComponent.class)).reinit();
  }

  private static void generateWeb(StringBuilder sb, final Module m) {
    // When the module has several web facets, only the first is used.
    Collection<WebFacet> webFacets = WebFacet.getInstances(m);
    if (!webFacets.isEmpty()) {
      sb.append("\t<web>\n");
      final WebFacet w = webFacets.iterator().next();

      List<WebRoot> roots = w.getWebRoots(false);
      for (WebRoot root : roots) {
        VirtualFile file = root.getFile();
        // For a missing web root, a popup whose link opens the facet settings is shown first. The
        // exception that follows stops generation before saveText, so the file on disk is left
        // unchanged.
        if (file == null) {
          PopupManager.create(m.getProject()).setBalloonListener(new JBPopupListener() {
            public void beforeShown(LightweightWindowEvent lightweightWindowEvent) {
              ModulesConfigurator.showFacetSettingsDialog(w, null);
            }

            public void onClosed(LightweightWindowEvent lightweightWindowEvent) {
            }
          }).setText("webroot <a href=\"\">" + root.getDirectoryUrl() + "</a> is missing!").execute();

          throw new RuntimeException("webroot " + root.getDirectoryUrl() + " for module " + m.getName() + " is missing!");
        }

        // Each web root becomes a link from its URI to the root's directory on disk.
        sb.append("\t\t<link target=\"").append(root.getURI()).append("\">\n");
        sb.append("\t\t\t<dir name=\"").append(StringEscapeUtils.escapeXml(file.getPath())).append("\">\n");
        sb.append("\t\t\t</dir>\n");
        sb.append("\t\t</link>\n");
      }
      sb.append("\t</web>\n");
      sb.append("\n");
    }
  }

  /**
   * Returns an appropriate file to store xml file in.
   * If module is maven module, place it in resource root, otherwise put it in source root.
   * @param module module
   * @return File object. Does not necessarily exist.
   */
  public static File getAppropriateXMLRoot(Module module) {
    // Falls back to the folder of the module file when the chosen strategy finds no source root.
    File sourceRoot;
    if (isMavenModule(module)) {
      sourceRoot = getMavenResourceRoot(module);
    } else {
      sourceRoot = getDefaultSourceRoot(module);
    }
    if (sourceRoot == null) {
      sourceRoot = VfsUtil.virtualToIoFile(module.getModuleFile().getParent());
    }
    return sourceRoot;
  }

  public static File getDefaultSourceRoot(Module module) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();
    // Only the first source root is used.
    if (sources.length > 0)
      return new File(sources[0].getPath());
    else return null;
  }

  public static File getMavenResourceRoot(Module module) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();
    if (sources.length > 0) {
      // The result is the "resources" sibling of the first source root, so src/main/java gives
      // src/main/resources. That folder is not checked for existence.
      File resource = new File(sources[0].getParent().getPath(), "resources");
      return resource;
    } else return null;
  }

  public static boolean isMavenModule(Module module) {
    try {
      VirtualFile file = module.getModuleFile().getParent();
      File pom = new File(file.getPath(), "pom.xml");

      // A module counts as Maven when a pom.xml file sits next to its module file.
      return pom.exists() && pom.isFile();
    } catch (NullPointerException e) {
      // A module with no module file or parent ends up here and is treated as non-Maven.
      return false;
    }
  }
}
