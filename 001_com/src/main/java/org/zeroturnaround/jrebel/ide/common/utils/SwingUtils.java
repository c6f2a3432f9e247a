package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.TextComponent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SwingUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SwingUtils.class);


  /**
   * Captures the href value, quoted or not, up to the first quote, whitespace or '>'.
   * Case-insensitive, so "HREF=" also matches.
   */
  private static final Pattern HYPERLINK_PATTERN = Pattern.compile("href\\s*=\\s*\\\"?([^\"\\s>]*)\\\"?\\s*[^>]*[>]{1}", Pattern.CASE_INSENSITIVE);

  /**
   * Calculated brightness optimized for by human perception.
   */
  public static int calculateBrightness(Color color) {
    // The weights sum to 1.0, so the result stays within 0..255. White gives 255, and pure red
    // gives sqrt(255*255*.241) ≈ 125.
    return (int) Math.sqrt(
        color.getRed() * color.getRed() * .241
      + color.getGreen() * color.getGreen() * .691
      + color.getBlue() * color.getBlue() * .068);
  }

  /**
   * True if current LAF is dark, false if LAF is light.
   */
  public static boolean isDarkLAF() {
    Color panelBack = UIManager.getColor("Panel.background");
    // A missing background color counts as light. Below 150 counts as dark, so pure red (125) is
    // dark.
    return panelBack != null && calculateBrightness(panelBack) < 150;
  }

  /**
   * Returns only after the block has run. On the EDT it runs inline, because invokeAndWait throws
   * an Error when called from the EDT.
   */
  public static void safeSwingOperationBlocking(Runnable block) {
    if (SwingUtilities.isEventDispatchThread()) {
      block.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(block);
      } catch (InvocationTargetException ex) {
        // Exceptions thrown by the block reach the caller wrapped in an unchecked exception.
        throw new RuntimeException("Invocation exception", ex);
      } catch (InterruptedException e) {
        log.error("Got interrupted", e);
        // Restores the interrupt flag for the caller. The block may not have run or finished.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * On the EDT the block runs before this returns. Elsewhere it is queued, and this returns at
   * once.
   */
  public static void safeSwingOperation(Runnable block) {
    if (SwingUtilities.isEventDispatchThread()) {
      block.run();
    } else {
      SwingUtilities.invokeLater(block);
    }
  }

  public static void safeSetText(final String text, final TextComponent component) {
    safeSwingOperation(() -> component.setText(text));
  }

  /**
   * Hack to get default JLabel text color, because UI manager is not giving
   * proper text color for labels _all the time_. Giving black as his will be
   * the most correct color in most cases.
   *
   * @return color to use for JLabel text
   */
  public static Color getDefaultJLabelTextColor() {
    Color color = UIManager.getColor("Label.foreground");
    return color == null ? Color.black : color;
  }

  /**
   * This method will decode string that may have special markers, like
   * html clickable links, and create either actual JLabel (for special strings)
   * or just return back the string (for the normal strings)
   *
   * @return will return either String immediately (if string is just a normal string)
   *         or JLabel (if a string contains html links)
   */
  public static Object decodeStringToStringOrJLabel(String str) {
    // Null yields an empty String, never a label.
    if (str == null) {
      return "";
    }
    // A fixed locale keeps lowercasing independent of the user's default locale.
    final String lowercased = str.toLowerCase(Locale.ENGLISH);
    if (lowercased.contains("</a>")) {

      String hlink;

      // Only the first href in the text is used, even if several links are present.
      Matcher matcher = HYPERLINK_PATTERN.matcher(str);
      if (matcher.find()) {
        hlink = matcher.group(1); // get the hyperlink from the captured braces
      } else {
        hlink = "";
      }

      String htmltxt;
      // Wraps the text in html tags so that JLabel renders the anchors as HTML.
      if (!lowercased.contains("</html>")) {
        htmltxt = "<html>" + str + "</html>";
      } else {
        htmltxt = str;
      }

      JLabel thelabel = new JLabel(htmltxt);
      if (!hlink.isEmpty()) {
        thelabel.setToolTipText(hlink);
      }
      // The hand cursor is set even when no href was found. Clicking then does nothing.
      thelabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      thelabel.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // The whole label is a single click target that opens the first link.
          if (!hlink.isEmpty()) {
            BrowserUtil.silentOpenLink(hlink);
          }
        }
      });
      return thelabel;
    } else {
      return str;
    }
  }

}
