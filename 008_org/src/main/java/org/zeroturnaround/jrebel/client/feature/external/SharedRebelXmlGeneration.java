/*
 * Reports the outcome of switching modules between IDE and external rebel.xml generation, both as
 * console log lines and as IDE notifications. The two summary entry points share one rule. Any
 * positive updated count gives a success log line and an INFO notification. Otherwise a non-empty
 * converted list gives an ERROR notification naming its size, and if neither holds nothing is
 * sent. The wording switches between module and project by product.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class SharedRebelXmlGeneration {

  private static final Log consoleLog = ConsoleLog.getInstance(SharedRebelXmlGeneration.class);

  /**
   * converted is the list that was attempted and updated is the number that succeeded. With
   * updated 0 and 4 modules attempted, only the failure notification for 4 is sent.
   */
  public static void notifyExternalConvertSummary(List<? extends IdeModule> converted, int updated) {
    if (updated > 0) {
      logConvertedSummary(updated, false);
      sendBulkUpdateNotificationSuccess(updated, false);
    } else if (converted.size() > 0) {
      sendBulkUpdateNotificationFail(converted.size());
    }
  }

  /**
   * Same rule as the external variant, but the success text names IDE generation.
   */
  public static void notifyIdeConvertSummary(List<? extends IdeModule> converted, int updated) {
    if (updated > 0) {
      logConvertedSummary(updated, true);
      sendBulkUpdateNotificationSuccess(updated, true);
    } else if (converted.size() > 0) {
      sendBulkUpdateNotificationFail(converted.size());
    }
  }

  public static void logConvertedModule(IdeModule module, boolean isIdeGeneration) {
    // The word is capitalized here because it opens the sentence, e.g. "Module app switched to IDE
    // rebel.xml generation." in IntelliJ.
    consoleLog.info("{} {} switched to {} rebel.xml generation.", StringUtils.capitalize(getIdeModuleWord()), module.getName(), isIdeGeneration ? "IDE" : "external");
  }

  public static void logFailedToConvertModule(IdeModule module, boolean isIdeGeneration) {
    consoleLog.warn("Failed to switch {} {} to {} rebel.xml generation.", getIdeModuleWord(), module.getName(), isIdeGeneration ? "IDE" : "external");
  }

  public static void logConvertedSummary(int count, boolean toIdeGeneration) {
    // Adds an s when count is not 1, so 0 reads "0 modules" and 1 reads "1 module".
    consoleLog.info("{} {}{} switched to {} rebel.xml generation.", count, getIdeModuleWord(), count == 1 ? "" : "s", toIdeGeneration ? "IDE" : "external");
  }

  private static void sendBulkUpdateNotificationSuccess(int updated, boolean toIdeGeneration) {
    String title = "JRebel " + getIdeModuleWord() + " settings updated";
    String body = getNotificationBodySuccess(updated, toIdeGeneration);
    HtmlMessageProducer message = new HtmlMessageProducer(title, body);
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(message)
        .immediate()
        .send();
  }

  /**
   * For example, updated 2 for external generation outside IntelliJ gives "2 projects were
   * successfully configured to use external rebel.xml generation.", followed by a More details
   * link with id openJRebelConsole.
   */
  private static String getNotificationBodySuccess(int updated, boolean toIdeGeneration) {
    return new StringBuilder()
        .append(updated)
        .append(" ")
        .append(getIdeModuleWord())
        .append(updated == 1 ? " was" : "s were")
        .append(" successfully configured to use ")
        .append(toIdeGeneration ? "IDE" : "external")
        .append(" rebel.xml generation.")
        .append("<br><br>")
        .append(HtmlUtils.link("openJRebelConsole", "More details")).toString();
  }

  /**
   * Same shape as the success notification, but at ERROR level and with no generation type in the
   * text.
   */
  private static void sendBulkUpdateNotificationFail(int moduleCount) {
    String title = "JRebel " + getIdeModuleWord() + " settings not updated";
    String body = getNotificationBodyFail(moduleCount);
    HtmlMessageProducer message = new HtmlMessageProducer(title, body);
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
        .setMessage(message)
        .immediate()
        .send();
  }

  private static String getNotificationBodyFail(int moduleCount) {
    return "Failed to update rebel.xml generation settings for " + moduleCount + " " + getIdeModuleWord() + (moduleCount == 1 ? "" : "s") + ".<br><br>"
           + HtmlUtils.link("openJRebelConsole", "More details");
  }

  /**
   * Same product check as in SharedExternalAutoConvert: module for IntelliJ, project otherwise.
   */
  private static String getIdeModuleWord() {
    boolean isIntellij = JRebelClientAdapter.getInstance().getClientSettings().getProduct() == Product.INTELLIJ;
    return isIntellij ? "module" : "project";
  }
}
