/*
 * Connects the NPS startup logic to an IDE-supplied Controller. init creates the single instance
 * once and registers it with NPSStartup, either after a one-shot Swing timer or at once.
 * showNotification waits on another one-shot timer and asks the controller whether a form can be
 * shown. It then either shows the form or retries a minute later. The form's listener reports
 * shown and closed events to NPSStartup and, when a score is chosen, sends it with the remote
 * server count and an IDE tag.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSSender;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeNPSShower implements NPSStartup.NPSShower {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeNPSShower.class);

	/**
	 * Stays null until the first successful init; compareAndSet lets only the first instance be
	 * stored.
	 */
	private static final AtomicReference<IdeNPSShower> INSTANCE = new AtomicReference<>();

	private final Controller controller;

	/**
	 * Group 1 captures a digit run, optionally preceded by any single character, and group 2
	 * captures a run of non-digits. For "4.5.6-beta" the finds give "4", ".5", ".6" and then
	 * "-beta", which has no group 1.
	 */
	private static final Pattern VERSION = Pattern.compile("(?:.?([\\d]+))|([\\D]+)");

	private static final int RETRY_DELAY_IN_MS = 60 * 1000;

	public interface Controller {
		/**
		 * Returns current number of active remote servers to be used in NPS report.
		 * 
		 * @return active remote server count.
		 */
		int getActiveRemoteServerCount();

		/**
		 * Shows NPS notification/box to user.
		 * 
		 * @param listener
		 *            subscribes NPS listener to be notified about form actions.
		 */
		void doShow(NPSListener listener);

		/**
		 * Checks if there is a possibility to show modal/dialogs.
		 * 
		 * @return {@code true} if form could be shown, {@code false} - otherwise.
		 */
		boolean canShow();
	}

	/**
	 * Inits plugin nps shower.
	 * 
	 * @param extraDelayInMilliseconds
	 *            delay before initialization; run immediately if not positive.
	 * @param controller
	 *            the IDE NPS controller.
	 */
	public static synchronized void init(int extraDelayInMilliseconds, Controller controller) {
		// The new instance is built before the check and is simply dropped if an instance already
		// exists.
		final IdeNPSShower newshower = new IdeNPSShower(controller);
		if (INSTANCE.compareAndSet(null, newshower)) {
			Runnable task = new Runnable() {

				@Override
				public void run() {
					NPSStartup.init(newshower);
					log.info("NPS Shower instance has been inited");
				}

			};
			// A Swing Timer fires on the event dispatch thread; with a non-positive delay,
			// registration runs on the calling thread instead.
			if (extraDelayInMilliseconds > 0) {
				Timer timer = new Timer(extraDelayInMilliseconds, e -> task.run());
				timer.setRepeats(false);
				timer.start();
			}
			else {
				task.run();
			}
		}
		else {
			// The instance and controller from the first init are kept.
			log.warn("Detected attempt to re-init NPS Shower!");
		}
	}

	private IdeNPSShower(Controller controller) {
		this.controller = controller;
	}

	/**
	 * Returns null before init has succeeded.
	 */
	public static IdeNPSShower getInstance() {
		return INSTANCE.get();
	}

	@Override
	public void showNotification(long showAfterMilliseconds) {
		log.info("Request to show NPS in " + showAfterMilliseconds + "ms");
		final Timer startupNPS = new Timer((int)showAfterMilliseconds, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				log.info("Creating NPS");
				// When the controller refuses, this method schedules itself again with a 60000 ms
				// delay. It keeps retrying every minute until a form can be shown.
				if (controller.canShow()) {
					controller.doShow(new NPSListener() {

						@Override
						public void onShow() {
							log.info("NPS form is shown");
							NPSStartup.onNotificationDisplayed();
						}

						@Override
						public void onCancel() {
							log.info("NPS form canceled by user");
							NPSStartup.onNotificationClosed();
						}

						@Override
						public void onSelected(int score) {
							log.info("Selected NPS score : {}", score);
							// The finally block closes the notification even if the report throws;
							// "NPS score has been sent" is logged only when it did not.
							try {
								// The tag is the lowercased IDE name followed by the version
								// digits, for example "Foo" and "4.5.6-beta" give "foo456".
								new NPSSender().report(score, controller.getActiveRemoteServerCount(), getIdeType() + extractVersion());
							}
							finally {
								NPSStartup.onNotificationClosed();
							}
							log.info("NPS score has been sent");
						}

					});
				}
				else {
					log.info("Cannot show NPS, rescheduling showing");
					showNotification(RETRY_DELAY_IN_MS);
				}
			}
		});

		startupNPS.setRepeats(false);
		startupNPS.start();
	}

	private String getIdeType() {
		// Locale.ENGLISH keeps the lowercasing independent of the default locale, such as a
		// Turkish dotless i.
		return JRebelClientAdapter.getInstance().getClientSettings().getIdeName().toLowerCase(Locale.ENGLISH);
	}

	private String extractVersion() {
		final String versionText = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
		// A null or empty plugin version yields an empty string; otherwise the text is trimmed
		// before matching.
		if (versionText != null && !versionText.isEmpty()) {
			final StringBuilder buffer = new StringBuilder();
			final Matcher matcher = VERSION.matcher(versionText.trim());
			while (matcher.find()) {
				String num = matcher.group(1);
				// Stops at the first non-digit chunk, so any qualifier after the numeric part and
				// all digits past it are dropped.
				if (num == null) {
					break;
				}
				buffer.append(num);
			}
			final String result = buffer.toString();
			log.info("Prepared NPS infix : " + result + " (from " + versionText + ")");
			return result;
		}
		return "";
	}
}
