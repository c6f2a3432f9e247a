package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * A label that shows HTML and tells its listeners which link the user clicked.
 */
public class JHtmlLabel extends JEditorPane {

  private static final long serialVersionUID = 1L;

  public interface LinkListener {
    void onLinkActivated(JHtmlLabel label, String link);
  }

  private final List<LinkListener> linkListeners = new CopyOnWriteArrayList<LinkListener>();

  public JHtmlLabel(String html) {
    super("text/html", html);
    setEditable(false);
    setOpaque(false);
    setBorder(null);
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    setFont(UIManager.getFont("Label.font"));
    addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        String link = e.getURL() != null ? e.getURL().toString() : e.getDescription();
        for (LinkListener l : linkListeners) {
          l.onLinkActivated(this, link);
        }
      }
    });
  }

  public void addLinkListener(LinkListener listener) {
    linkListeners.add(listener);
  }
}
