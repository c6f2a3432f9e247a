/*
 * Panel that lists fixed product features as bullet rows, laid out with GroupLayout in two columns
 * of bullets and text. Each FeatureItem builds its own pair of labels. An item given a link shows
 * underlined link text and passes that link to the LinkHandler when clicked, while an item without
 * one is a plain label. The three items built here carry no link.
 */
package com.talnolio.jrebel.android.studio;

import java.util.Arrays;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class FeatureListPanel extends JPanel {
  private final Theme host;
  private final LinkHandler linkHandler;

  public FeatureListPanel(Theme colors, LinkHandler handler) {
    host = colors;
    linkHandler = handler;
    GroupLayout layout = new GroupLayout(this);
    List<FeatureItem> items = Arrays.asList(
      new FeatureItem("Incremental Java compiler with annotation processors support"),
      new FeatureItem("Premium support"),
      new FeatureItem("Custom integration for your annotation processors")
    );
    GroupLayout.ParallelGroup bullets = layout.createParallelGroup();
    GroupLayout.ParallelGroup text = layout.createParallelGroup();
    GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
    // Each item adds its bullet and its text to the two horizontal columns and adds one
    // baseline-aligned row to the vertical sequence.
    for (FeatureItem item : items) {
      bullets.addComponent(item.bulletLabel);
      text.addComponent(item.textLabel);
      vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(item.bulletLabel)
        .addComponent(item.textLabel)
        .addGap(4));
    }
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addGroup(bullets)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(text))
    );
    layout.setVerticalGroup(
      layout.createSequentialGroup()
        .addGroup(vertical));
    setLayout(layout);
  }

  class FeatureItem {
    private final JLabel bulletLabel;
    private final JLabel textLabel;

    private FeatureItem(String text) {
      this(text, null);
    }

    /**
     * Text is wrapped in html tags so Swing renders it as HTML; linked text is also underlined.
     */
    private FeatureItem(String text, String link) {
      bulletLabel = UiFactory.createLabel(host, "•");

      if (link == null) {
        String html = wrapHtml(text);
        textLabel = UiFactory.createLabel(host, html);
      } else {
        String html = wrapHtml(underline(text));
        textLabel = UiFactory.createLinkLabel(host, html);
      }

      // The lambda captures this item's link, so each click hands exactly that link to the
      // handler.
      if (link != null)
        textLabel.addMouseListener(new RunOnClickAdapter(() -> linkHandler.handle(link)));

      textLabel.setHorizontalAlignment(SwingConstants.LEADING);
      textLabel.setVerticalAlignment(SwingConstants.TOP);
    }

    private String wrapHtml(String text) {
      return "<html>" + text + "</html>";
    }

    private String underline(String text) {
      return "<u>" + text + "</u>";
    }
  }

  /** Opens the link of a feature. */
  public interface LinkHandler {
    void handle(String link);
  }
}
