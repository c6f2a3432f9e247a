package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.ActivationPopup;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JSlider;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * License server helpers of the settings: the IDE's proxy for the launched JVM, and going offline or online.
 */
public class LicenseServerUtils {

  private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"};
  private static final Executor executor = Executors.newSingleThreadExecutor();
  private static volatile boolean proxyEnabled;

  public static void enableProxy() {
    proxyEnabled = true;
  }

  public static void disableProxy() {
    proxyEnabled = false;
  }

  /**
   * The IDE's proxy settings as arguments of the launched JVM, when they are passed to the license server.
   */
  public static List<String> proxyArgs() {
    List<String> args = new ArrayList<String>();
    if (!proxyEnabled) return args;
    for (String key : PROXY_PROPERTIES) {
      String value = System.getProperty(key);
      if (value != null) args.add("-D" + key + "=" + value);
    }
    return args;
  }

  public static ActionListener createGoOfflineAction(final JButton button, final JSlider duration) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        run(button, new LicensingAction() {
          public LicensingStatus run() throws Exception {
            return JRebelIntegration.getInstance().getLicensing().goOffline(duration.getValue());
          }
        });
      }
    };
  }

  public static ActionListener createGoOnlineAction(final JButton button) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        run(button, new LicensingAction() {
          public LicensingStatus run() throws Exception {
            return JRebelIntegration.getInstance().getLicensing().goOnline();
          }
        });
      }
    };
  }

  private interface LicensingAction {
    LicensingStatus run() throws Exception;
  }

  private static void run(final JButton button, final LicensingAction action) {
    button.setEnabled(false);
    executor.execute(new Runnable() {
      public void run() {
        try {
          new ActivationPopup(action.run().toEither()).show();
        } catch (Exception e) {
          RebelLog.error(e);
          PopupManager.create().setBadColor().setShowAlways().setText(e.getMessage()).execute();
        }
        JRebelSettingsComponent.getInstance().refresh();
      }
    });
  }
}
