/*
 * Picks out IDE modules that are candidates for switching to external rebel.xml generation, and
 * tells the user once modules have been switched. filterModules narrows a list through three fixed
 * checks and then a filter supplied by the caller, logging the size after each step.
 * sendNotification shows an INFO notification whose Undo link is wired to the caller's listener.
 * The product setting decides whether the text says module or project.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class SharedExternalAutoConvert {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SharedExternalAutoConvert.class);

  /**
   * 30 days in milliseconds. A module whose last failed external check is newer than this is
   * skipped by the time filter.
   */
  private static final long PLUGIN_RECHECK_PERIOD = TimeUnit.DAYS.toMillis(30);

  public static <T extends IdeModule> void sendNotification(List<T> converted, NotificationLinkListener undoListener) {
    String title = String.format("JRebel %ss switched to external rebel.xml", getIdeModuleWord());
    // A fresh UID ties the Undo link in the body to undoListener, which is registered under the
    // same UID below.
    NotificationLinkListener.UID linkListenerUid = NotificationLinkListener.UID.create();
    String body = getNotificationBody(converted.size(), linkListenerUid.getUid());
    HtmlMessageProducer message = new HtmlMessageProducer(title, body);
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(message)
        .addLinkListener(linkListenerUid, undoListener)
        .immediate()
        .send();
    log.debug("Notification sent");
  }

  private static String getNotificationBody(int moduleCount, String undoLink) {
    StringBuilder sb = new StringBuilder()
        .append("JRebel detected external rebel.xml generation for ").append(moduleCount)
        .append(" workspace ");

    String word = getIdeModuleWord();
    // Picks singular or plural wording. In IntelliJ a count of 1 gives "1 workspace module. This
    // module has", and 3 gives "3 workspace modules. These modules have".
    if (moduleCount == 1) {
      sb.append(word).append(". This ").append(word).append(" has");
    } else {
      sb.append(word).append("s. These ").append(word).append("s have");
    }
    sb.append(" been switched to external rebel.xml generation. ")
        .append("You can review this setting in ").append(word).append(" settings.")
        .append("<br><br>")
        .append(HtmlUtils.link("closeNotification", "Got it"))
        .append(HtmlUtils.whiteSpace(3))
        .append(HtmlUtils.link(undoLink, "Undo"));
    return sb.toString();
  }

  /**
   * IntelliJ says module and every other product says project; the product is read again on each
   * call.
   */
  private static String getIdeModuleWord() {
    boolean isIntellij = JRebelClientAdapter.getInstance().getClientSettings().getProduct() == Product.INTELLIJ;
    return isIntellij ? "module" : "project";
  }

  /**
   * The stages run in this order: autoconvert not turned off, then IDE-generated rebel.xml, then
   * the 30-day time check, then the caller's filter. The caller's filter sees only modules that
   * passed the first three.
   */
  public static <T extends IdeModule> List<T> filterModules(List<T> modules, SharedExternalAutoConvert.ExternalModulesFilter<T> externalModulesFilter) {
    List<T> autoconvertEnabledModules = filterToAutoconvertEnabledModules(modules);
    List<T> ideGenModules = filterToIdeGenerationModules(autoconvertEnabledModules);
    List<T> timePermittedModules = filterRecentlyCheckedModules(ideGenModules);
    List<T> candidateModules = externalModulesFilter.filter(timePermittedModules);
    log.info("Found {} total -> {} no-autoconvert=false -> {} ide-gen -> {} time-permitted => {} candidate", 
      modules.size(), autoconvertEnabledModules.size(), ideGenModules.size(), timePermittedModules.size(), candidateModules.size());
    return candidateModules;
  }

  public static <T extends IdeModule> List<T> filterToAutoconvertEnabledModules(List<T> modules) {
    List<T> result = new ArrayList<>();
    for (T module : modules) {
      if (!module.isExternalGenerationNoAutoconvert()) {
        result.add(module);
      }
    }
    return result;
  }

  public static <T extends IdeModule> List<T> filterToIdeGenerationModules(List<T> modules) {
    List<T> result = new ArrayList<>();
    for (T module : modules) {
      if (module.isIdeRebelXmlGenerationType()) {
        result.add(module);
      }
    }
    return result;
  }

  public static <T extends IdeModule> List<T> filterRecentlyCheckedModules(List<T> modules) {
    List<T> result = new ArrayList<>();
    for (T module : modules) {
      Long lastExternalPluginCheck = module.getLastExternalCheckFailedTime();
      // Keeps a module only when its last failed check plus 30 days lies before now. For example,
      // a failure 10 days ago is dropped and one 40 days ago is kept.
      if (lastExternalPluginCheck + PLUGIN_RECHECK_PERIOD < System.currentTimeMillis()) {
        result.add(module);
      }
    }
    return result;
  }

  /**
   * The last stage of filterModules, supplied by the caller; the list it returns is what
   * filterModules returns.
   */
  public interface ExternalModulesFilter<T extends IdeModule>{

    List<T> filter(List<T> modules);
  }
}
