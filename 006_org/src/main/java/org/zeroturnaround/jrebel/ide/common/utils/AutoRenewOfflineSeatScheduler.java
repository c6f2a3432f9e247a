/*
 * Keeps an offline licence seat renewed for as long as a stored preference is switched on.
 * initialize() reads that preference and adds or removes a licence-change listener, which itself
 * calls initialize() again. When the last licensing info shows an offline lease, it sets the
 * keep-offline preference and starts a repeating check on the shared executor; otherwise it
 * cancels the current timer. Each check works out the hours since the lease started and the lease
 * length in days, and asks for a new offline lease once the lease is old enough. Only one timer is
 * kept at a time, and it is swapped through timerRef.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public final class AutoRenewOfflineSeatScheduler {
	private final static Log log = JRebelClientAdapter.getInstance().getLogger(AutoRenewOfflineSeatScheduler.class);
	private final static AutoRenewOfflineSeatScheduler INSTANCE = new AutoRenewOfflineSeatScheduler();
	/**
	 * Read once per instance. It changes the check period from hours to minutes and skips the
	 * minimum-age condition in checkAndProlongLease.
	 */
	private final boolean testMode = RebelConf.getBooleanOrDefault("rebel.ide.test.autorenew", false);
	/**
	 * Holds the single active scheduled check. It is only replaced through saveTimer, so the
	 * previous check is always cancelled first.
	 */
	private final AtomicReference<Future<?>> timerRef = new AtomicReference<Future<?>>();
	private final TimeAndLicenseServiceProvider timeAndLicenseServiceProvider = new TimeAndLicenseServiceProvider();
	/**
	 * One listener instance is used for both adding and removing, so the removal matches what was
	 * added.
	 */
	private final Watcher.Listener licenseListener = status -> initialize();

	AutoRenewOfflineSeatScheduler() {
	}

	public static AutoRenewOfflineSeatScheduler getInstance() {
		return INSTANCE;
	}

	public static boolean isLSAutorenewOffline() {
		return getInstance().isEnabled();
	}

	private boolean isEnabled() {
		return getEnabledPreference().getValue();
	}

	public static void setLSAutorenewOffline(boolean enabled) {
		getInstance().setEnablement(enabled);
	}

	private void setEnablement(boolean enabled) {
		getEnabledPreference().setValue(enabled);
		// Re-evaluated at once so the timer and the keep-offline preference follow the new
		// setting.
		initialize();
	}

	public void initialize() {
		final boolean autorenewEnabled = isEnabled();
		if (autorenewEnabled) {
			Watcher.listenForLicenseChange(licenseListener);
		} else {
			Watcher.removeLicenseChangeListener(licenseListener);
		}
		// When the feature is enabled but there is no offline lease, keep-offline is left as it is
		// and only the timer is cancelled.
		if (autorenewEnabled && hasOfflineLease()) {
			getKeepOfflinePreference().setValue(true);
			scheduleCheck();
		} else {
			if (!autorenewEnabled) { // if the autorenew was disabled in the Settings,
				getKeepOfflinePreference().setValue(false); // we will disable Keep-Offline preference as well
			}
			disposeCurrentTimer();
		}
	}

	private void disposeCurrentTimer() {
		// cancel and forget any existing timer
		saveTimer(null);
	}

	private BooleanPreference getEnabledPreference() {
		return PreferencesWrapper.getInstance().getBooleanPref("ide.ls.autorenew-offline", false);
	}

	private BooleanPreference getKeepOfflinePreference() {
		return PreferencesWrapper.getInstance().getBooleanPref("licensing.ls.keep-offline", false);
	}

	private void scheduleCheck() {
		// The initial delay of 0 runs a check at once. Each later run starts one hour (or one
		// minute in test mode) after the previous run ends.
		final ScheduledFuture<?> timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(() -> checkAndProlongLease(), 0, 1, testMode ? TimeUnit.MINUTES : TimeUnit.HOURS);
		log.info("Scheduled new task: {}, delay: {}min", timer, timer.getDelay(TimeUnit.MINUTES));
		saveTimer(timer);
	}

	private void saveTimer(Future<?> timer) {
		// cancel any previous timer if exists before saving a new one
		final Future<?> prevTimer = timerRef.getAndSet(timer);
		if (prevTimer != null) {
			log.debug("Canceling timer: {}", prevTimer);
			prevTimer.cancel(true);
		}
	}

	private boolean hasOfflineLease() {
		final Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
		return licenseInfo != null && licenseInfo.isOfflineLease();
	}

	final void checkAndProlongLease() {
		final Integer timeSinceResevation = timeAndLicenseServiceProvider.getHoursSinceSeatReservation();
		final Integer licenseDurationInDays = timeAndLicenseServiceProvider.getCurrentLeaseDurationInDays();
		if (timeSinceResevation == null || licenseDurationInDays == null) {
			log.debug("Offline lease not valid anymore: {}, {}", timeSinceResevation, licenseDurationInDays);
			return;
		} else {
			// For example, a 7-day lease is renewed only from 24 hours after its start, while a
			// lease that rounds to 1 day or less is renewed from 6 hours.
			final int minDelayToStartCheck = licenseDurationInDays > 1 ? 24 : 6;
			if (testMode || timeSinceResevation >= minDelayToStartCheck) {
				timeAndLicenseServiceProvider.tryProlongLease();
			}
		}
	}

	private static final class TimeAndLicenseServiceProvider {

		private static final ConsoleLog consoleLog = ConsoleLog.getInstance(TimeAndLicenseServiceProvider.class);

		Integer getHoursSinceSeatReservation() {
			final Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
			if (licenseInfo == null || licenseInfo.getValidFrom() == null) {
				return null;
			}
			// The cast truncates, so 23h59m since validFrom counts as 23 hours.
			final long duration = System.currentTimeMillis() - licenseInfo.getValidFrom().getTimeInMillis();
			return (int) TimeUnit.MILLISECONDS.toHours(duration);
		}

		Integer getCurrentLeaseDurationInDays() {
			final Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
			Integer result = null;
			if (licenseInfo != null && licenseInfo.isOfflineLease()) {
				final long lengthInMilliseconds = licenseInfo.getValidUntil().getTimeInMillis() - licenseInfo.getValidFrom().getTimeInMillis();
				// Rounded to the nearest day: a 36-hour lease gives 1.5, which rounds to 2 days.
				result = (int) Math.round((double) lengthInMilliseconds / TimeUnit.DAYS.toMillis(1));
			}
			return result;
		}

		void tryProlongLease() {
			try {
				// The requested length is the configured offline lease duration, or its default
				// when none is set.
				final LicensingStatus status = JRebelLicensing.getInstance().goOfflineAuto(getNumberOfDaysForOffline());
				if (status.hasLicense()) {
					final String validUntil = LicenseUtils.getExpiryDateDisplayStringForOfflineLease(status.license.getValidUntil().getTime());
					consoleLog.info("JRebel offline seat renewed. Seat valid until {}.", validUntil);
				}
			} catch (Licensing.ActivationException ex) {
				// The exception is caught here, so a failed renewal is only logged and the
				// scheduled task keeps running.
				consoleLog.error("Cannot renew JRebel offline seat. {}", ex.getErrorText());
			}
		}

		private int getNumberOfDaysForOffline() {
			return JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
		}
	}
}
