package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.util.IconLoader;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Centralized icons
 */
public class JRebelIcons {
  
  /**
   * Path (relative) to JRebel icon in 16x16 png format
   */
  public static final String icon16x16 = "/icons/javarebel_16x16.png";

  /**
   * Path (relative) to JRebel icon in 32x32 png format
   */
  public static final String icon32x32 = "/icons/javarebel_32x32.png";

  /**
   * Path (relative) to zt logo in 32x32 jpg format
   */
  public static final String zt32x32 = "/icons/zt_32x32.jpg";

  public static final String debug13x13 = "/icons/wm_jr_icon_1_v01_bug13x13.png";

  /**
   * Path (relative) to JRebel debug icon in 16x16 png format
   */
  public static final String debug16x16 = "/icons/wm_jr_icon_1_v01_bug.png";

  public static final String run13x13 = "/icons/wm_jr_icon_1_v01_play13x13.png";

  /**
   * Path (relative) to JRebel run icon in 16x16 png format
   */
  public static final String run16x16 = "/icons/wm_jr_icon_1_v01_play.png";

  /**
   * Path (relative) to JRebel Cloud icon in png format
   */
  public static final String remoting = "/icons/zt-cloud-icon.png";



  /**
   * These icons are resolved once, when this class is first loaded, from the resource paths above.
   */
  public static Icon JREBEL_ICON_16x16 = IconLoader.getIcon(icon16x16);

  public static Icon JREBEL_ICON_32x32 = IconLoader.getIcon(icon32x32);

  public static Icon ZT_32x32 = IconLoader.getIcon(zt32x32);

  public static Icon JREBEL_RUN_ICON_13x13 = IconLoader.getIcon(run13x13);

  public static Icon JREBEL_RUN_ICON_16x16 = IconLoader.getIcon(run16x16);

  public static Icon JREBEL_DEBUG_ICON_13x13 = IconLoader.getIcon(debug13x13);

  public static Icon JREBEL_DEBUG_ICON_16x16 = IconLoader.getIcon(debug16x16);

  public static Icon CLOUD = IconLoader.getIcon(remoting);



  public static Map<String, Image> map = new HashMap<String, Image>();
  
  /**
   * Loads an image from the plugin's resources once and caches it by path. If loading fails, the
   * error is logged and null is returned. Nothing usable is cached in that case, so the next call
   * for the same path tries again.
   */
  public static Image getImage(String url) {
    Image r = map.get(url);
    if (r == null) {
      try {
        r = ImageIO.read(JRebelIcons.class.getResource(url));
        map.put(url, r);
      } catch (Exception e) {
        RebelLog.error(e);
      }
    }
    return r;
  }
}
