/*
 * A Swing label that shows its text as an HTML anchor and acts as a link. When the link starts
 * with "action:", a click passes the text after that prefix to the registered listeners. Any other
 * link is opened in the browser asynchronously, with the static extra parameters added to
 * http/https links. Hovering shows a hand cursor, an optional tooltip with the link and an
 * underlined font, and moving away restores the saved font. The link colour comes from a static
 * provider that applies to every label built after it is set.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringEscapeUtils;

/**
 * Clicable text label.
 */
public final class JHyperLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	/**
	 * Static and read at click time. It is applied only to http/https links, and only when it is
	 * non-null and non-empty.
	 */
	public static Map<String, String> EXTRA_REQUEST_PARAMETER = null;
	/**
	 * A CopyOnWriteArrayList lets listeners be added or removed while a click is iterating over
	 * them.
	 */
	private final List<HyperLabelActionListener> labelActionListeners = new CopyOnWriteArrayList<HyperLabelActionListener>();
	private volatile String link;
	private volatile boolean showLinkAsHint;
	/**
	 * The colour is fixed into the HTML when the label is constructed, so it must be set before
	 * labels are built.
	 */
	private static DefaultColourProvider defaultColourProvider;

	public JHyperLabel() {
		// A null link is replaced by the default address in setLink.
		this("", (String) null);
	}

	public JHyperLabel(String text, HyperLabelActionListener listener) {
		// With "action:..." every click goes to the listeners, which receive the action string
		// "...".
		this(text, "action:...");
		labelActionListeners.add(listener);
	}
	
	public void addHyperlabelActionListener(HyperLabelActionListener l) {
		labelActionListeners.add(l);
	}
	
	public void removeHyperlabelActionListener(HyperLabelActionListener l) {
		labelActionListeners.remove(l);
	}

	/**
	 * Enable showing link address as label tool-tip.
	 */
	public void setShowLinkAsHint(boolean flag) {
		this.showLinkAsHint = flag;
		if (this.showLinkAsHint && link != null)
			setToolTipText(link);
	}

	/**
	 * Flag which shows if tool-tip is set to link address. 
	 */
	public boolean isShowLinkAsHint() {
		return this.showLinkAsHint;
	}

	public JHyperLabel(String text, String link) {
		// The text is HTML-escaped, so any markup in it shows literally.
		super(createLink(text));

		setLink(link);

		addMouseListener(new MouseAdapter() {
			private volatile Font oldFont;
			

			@Override
			public void mouseClicked(MouseEvent e) {
				processClick(e);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void mouseEntered(MouseEvent e) {
				final JHyperLabel compo = (JHyperLabel) e.getComponent();
				e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				if (compo.showLinkAsHint && compo.link != null) {
					compo.setToolTipText(compo.link);
				}
				else {
					compo.setToolTipText(null);
				}
				// Saved so mouseExited can put back the font without the underline. The font
				// change is queued on the event thread.
				this.oldFont = compo.getFont();
				final Font f = this.oldFont;
				Map attributes = f.getAttributes();
				attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						compo.setFont(f.deriveFont(attributes));
						compo.repaint();
					}
				});
			}

			@Override
			public void mouseExited(MouseEvent e) {
				final Component compo = e.getComponent();
				final Font f = this.oldFont;
				// This is null when an exit arrives without an earlier enter, and in that case
				// nothing is restored.
				if (f != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							compo.setFont(f);
							compo.repaint();
						}
					});
				}
			}

		});

	}

	@NotNull
	private static String createLink(String text) {
		return "<html><a " + getStyle() + " href=\"#\">" + StringEscapeUtils.escapeHtml4(text) + "</a></html>";
	}

	private static String getStyle() {
		return String.format("style=\"%s\"", getColorStyle());
	}

	static String getColorStyle() {
		// Without a provider the result is an empty style attribute: style="".
		if (defaultColourProvider == null) {
			return "";
		}
		final Color color = defaultColourProvider.get();
		// For example, Color(255,128,0) gives "#ff8000".
		final String hex = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		return String.format("color:%s", hex);
	}

	private String prepareLink(String link) {
		final Map<String, String> requestParameters = EXTRA_REQUEST_PARAMETER;
		if (link == null || requestParameters == null || requestParameters.isEmpty()) {
			return link;
		}
		if (!link.startsWith("http:") && !link.startsWith("https:")) { // do not add extra parameters if not a http/s link
			return link;
		}
		return WebLink.addParametersToLink(link, requestParameters);
	}

	private void processClick(MouseEvent e) {
		if (link != null && link.startsWith("action:")) {
			// 7 is the length of "action:", so "action:open" gives "open".
			final String action = link.substring(7);
			for (HyperLabelActionListener l : labelActionListeners) {
				l.hyperlabelClicked(action);
			}
		} else {
			final String preparedLink = prepareLink(link);
			WebLink.browseAsync(preparedLink);
		}
	}

	public void setLink(String link) {
		// Null is never stored, so processClick always has a link to work with.
		this.link = link == null ? "http://www.product-vendor.example" : link;
	}

	public String getLink() {
		return link;
	}
	
	public interface HyperLabelActionListener {
		
		public void hyperlabelClicked(String action);
	}

	public interface DefaultColourProvider {
		Color get();
	}

	public static void setDefaultColourProvider(DefaultColourProvider colourProvider) {
		defaultColourProvider = colourProvider;
	}
}
