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

/**
 * Some swing support utilities.
 * 
 */
public class SwingUtils {
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SwingUtils.class);
  
  /*
   * Perceived brightness of a color, weighted per channel.
   */
  public static int calculateBrightness(Color color){
    // Weights sum to 1.0, so the result stays within 0..255. White gives 255; pure red (255,0,0)
    // gives sqrt(0.241)*255, about 125.
    return (int) Math.sqrt(
            color.getRed() * color.getRed() * .241 + 
            color.getGreen() * color.getGreen() * .691 + 
            color.getBlue() * color.getBlue() * .068);
  } 
  
  public static boolean isDarkLAF() {
    Color panelBack = UIManager.getColor("Panel.background");
    
    // A look and feel without "Panel.background" counts as light. The 150 cut-off is on the 0..255
    // scale above.
    return panelBack != null && calculateBrightness(panelBack) < 150;
  }
  
  public static void safeSwingOperationBlocking(Runnable block) {
    if (SwingUtilities.isEventDispatchThread()){
      block.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(block);
      } catch (InvocationTargetException ex) {
        // Failures thrown inside the block reach the caller unchecked, with
        // InvocationTargetException as the cause.
        throw new RuntimeException("Invocation exception", ex);
      } catch (InterruptedException e) {
        log.error("Got interrupted", e);
        // Re-sets the interrupt flag so callers can still see the interrupt. The block may not
        // have run.
        Thread.currentThread().interrupt();
      }
    }
  }
  
  public static void safeSwingOperation(Runnable block) {
    if (SwingUtilities.isEventDispatchThread()){
      block.run();
    } else {
      // Off the event thread this returns before the block runs. On the event thread the block
      // runs inline and finishes first.
      SwingUtilities.invokeLater(block);
    }
  }

  /**
   * Sets the text in swing safe manner.
   * 
   * @param text the text to set.
   * @param component the source component.
   */
  public static void safeSetText(final String text, final TextComponent component) {
    safeSwingOperation(() -> component.setText(text));
  }
  
  public static Color getDefaultJLabelTextColor() {
    Color color = UIManager.getLookAndFeel().getDefaults().getColor("Label.foreground");
    
    return color == null ? Color.black : color;
  }
  
  private static final Pattern HYPERLINK_PATTERN =
          Pattern.compile("href\\s*=\\s*\\\"?([^\"\\s>]*)\\\"?\\s*[^>]*[>]{1}"
          , Pattern.CASE_INSENSITIVE);
  
  /**
   * Makes a string that contains <a></a> into a JLabel,
   * otherwise - returns the same string. 
   * @param text a string
   * @return JLabel or string
   */
  public static Object decodeStringToStringOrJLabel(final String text) {
    
    // A null input yields an empty string, never a label.
    if (text == null) {
      return "";
    }
    
    // Locale.ENGLISH keeps the tag checks independent of the default locale's case rules.
    String lowercased = text.toLowerCase(Locale.ENGLISH);
    if (!lowercased.contains("</a>")) {
      return text;
    }
    
    Matcher matcher = HYPERLINK_PATTERN.matcher(text);
    final String hlink;
    // Only the first href is used. Without one, the label still shows a hand cursor, but it has no
    // tooltip and clicking does nothing.
    if (matcher.find()) {
      hlink = matcher.group(1); //group(1) contains the href value
    } else {
      hlink = "";
    }
    
    final String htmltxt;
    if (!lowercased.contains("</html>")) {
      htmltxt = "<html>" + text + "</html>"; //Html tag has to be here to show hyperlink tag correctly
    } else {
      htmltxt = text;
    }
    final JLabel thelabel = new JLabel(htmltxt);
    
    if (!hlink.isEmpty()) {
      thelabel.setToolTipText(hlink);
    }
    thelabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    thelabel.addMouseListener(new MouseAdapter() {
        @Override 
        public void mouseClicked(MouseEvent e) {
          if (!hlink.isEmpty()) {
            BrowserUtil.silentOpenLink(hlink);
          }
        }
      } 
    );
    
    return thelabel; //and here it will be shown correctly as well
  }
}
