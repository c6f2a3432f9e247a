package com.talnolio.jrebel.conf.gui;

import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.JavaUtil;
import com.talnolio.jrebel.conf.util.desktop.DesktopFactory;

import java.net.URI;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hyperlink listener which handles <tt>@app-conf-wizard</tt> commands for running JRebel Configuration Wizard
 * and opens all external links in the web browser.
 * Internal links (local file and jar references) are still rendered in JEditorPane.
 * 
 */
public class HyperlinkHandler implements HyperlinkListener {

	/** Logger instance. */
	private static final Log log = LogFactory.getLog(HyperlinkHandler.class);

	/**
	 * One shared listener; it holds no instance state, so every editor pane can register the same
	 * object.
	 */
	private static final HyperlinkHandler INSTANCE = new HyperlinkHandler();

	private static final String COMMAND_RUN_APP_CONF_WIZARD = "@app-conf-wizard";

	public static HyperlinkListener getInstance() {
		return INSTANCE;
	}

	/**
	 * Singleton, use {@link #getInstance()}.
	 */
	private HyperlinkHandler() {
		// Disallow creating an instance.
	}

	/**
	 * Handle clicking on the link.
	 * 
	 * @param e Hyperlink event containing additional info.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		try {
			// Only clicks are handled; hover enter and exit events are ignored.
			if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
				URL url = e.getURL();
				// getURL() is null when the link target could not be turned into a URL; such a
				// click does nothing.
				if (url != null) {
					log.debug("Activated link: "+url);
					String protocol = url.getProtocol();
					if ("file".equals(protocol) || "jar".equals(protocol)) {
						String path = url.getPath();
						// A local link whose path ends with the command marker launches the
						// configuration wizard instead of loading a page.
						if (path.endsWith(COMMAND_RUN_APP_CONF_WIZARD)) {
							JavaUtil.runAppConfWizard();
						} else {
							((JEditorPane)e.getSource()).setPage(url);
						}
					} else {
						//Launch appropriate application for http:// links, etc.
						if (DesktopFactory.isEnabled()) {
							// browse() takes a URI; a URL string that is not a valid URI throws
							// here and is reported by the catch below.
							DesktopFactory.getDesktop().browse(new URI(url.toString()));
						} else {
							// Desktop is not supported
							JOptionPane.showMessageDialog(null, "Opening browser is not supported in your operating system.", "Opening browser failed", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including a failed page load or browser launch, is shown in a dialog
			// instead of reaching the event thread.
			ErrorUtil.showError(null, t);
		}
	}

}
