/*
 * Turns IDE activity into metric events tied to one license key. Most tracking methods start from
 * baseMetrics, which layers every registered PropertiesContributor over the inherited
 * buildProperties. They then add event-specific properties, wrap the result in an Event2 with a
 * fixed EventType and pass it to sendEvent. addContributors grows the shared contributor list and
 * pushes the refreshed properties to the MetricsContext, so later events carry them too.
 * trackEvent and reportUnknownAnnotationProcessors use buildProperties alone. License changes go
 * through reportActivation, which sends profile contributors before any event.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.version.JRebelVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class IdeMetricsReporter extends MetricsClient implements IdeMetrics {

	/**
	 * Chooses what reportActivation sends: IdeStartup only refreshes license properties, while
	 * Activated and Reactivated also emit their own event.
	 */
	enum ActivationEvent {
		IdeStartup,
		Activated,
		Reactivated
	}

	/**
	 * Receives profile updates from addContributors; the same object is also handed to the
	 * superclass constructor.
	 */
	private final MetricsContext reporter;
	private final String key;
	/**
	 * Copy-on-write, so baseMetrics iterates a snapshot and a concurrent addContributors cannot
	 * cause ConcurrentModificationException.
	 */
	private final List<PropertiesContributor> customizers;

	IdeMetricsReporter(MetricsContext reporter, String key) {
		super(reporter, new CopyOnWriteArrayList<>());
		this.reporter = reporter;
		this.key = key;
		customizers = new CopyOnWriteArrayList<>();
	}

	/**
	 * A null varargs array is ignored. Contributors are appended in call order and kept for the
	 * object's lifetime, and the rebuilt base properties are then pushed once under the license
	 * key.
	 */
	@Override public void addContributors(PropertiesContributor... customizers) {
		if (customizers == null) return;

		this.customizers.addAll(Arrays.asList(customizers));
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		reporter.updateProperties(getLicenseKey(), builder.build());
	}

	/**
	 * Rebuilt on every call: inherited buildProperties first, then each contributor in
	 * registration order writing into the same builder.
	 */
	private EventProperties baseMetrics() {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(buildProperties().getProperties());
		for (PropertiesContributor customizer : customizers) {
			customizer.accept(builder);
		}
		return builder.build();
	}

	@Override
	public String getLicenseKey() {
		return key;
	}

	@Override
	public void trackLicense(LicenseWrapper wrapper) {
		reportActivation(ActivationEvent.IdeStartup, wrapper, null, null);
	}

	@Override
	public void tutorialShown(PropertiesContributor... contributors) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		if (contributors != null) {
			for (PropertiesContributor contributor : contributors) {
				contributor.accept(builder);
			}
		}
		Event2 event = Event2.create(getLicenseKey(), EventType.TUTORIAL_SHOWN, builder.build());
		sendEvent(event);
	}

	@Override
	public void activated(LicenseWrapper wrapper, String startedFrom) {
		reportActivation(ActivationEvent.Activated, wrapper, startedFrom, null);
	}

	@Override
	public void reactivated(LicenseWrapper oldWrapper, LicenseWrapper newWrapper, String startedFrom) {
		reportActivation(ActivationEvent.Reactivated, newWrapper, startedFrom, oldWrapper);
	}

	@Override
	public void licenseExpired(String from) {
		// Marks the profile as expired before the event is sent; this metric is built without an
		// expiry date.
		reportProperties(new LicenseExpiryMetric(true));

		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		// The from argument is recorded under the License type key.
		builder.putProperty("License type", PropertyValue2.ofString(from));
		Event2 event = Event2.create(getLicenseKey(), EventType.LICENSE_EXPIRED, builder.build());
		sendEvent(event);
	}

	@Override
	public void activationFailed(String message) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		builder.putProperty("Message", PropertyValue2.ofString(message));
		Event2 event = Event2.create(getLicenseKey(), EventType.ACTIVATION_FAILED, builder.build());
		sendEvent(event);
	}

	@Override
	public void trackUpgradeFrom(JRebelVersion version) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		// version is dereferenced, so it must be non-null; its version string and date-time become
		// two separate properties.
		builder.putProperty("Previous JRebel Version", PropertyValue2.ofString(version.getVersion()));
		builder.putProperty("Previous JRebel DateTime", PropertyValue2.ofDateTime(version.getDateTime()));
		Event2 event = Event2.create(getLicenseKey(), EventType.UPGRADED, builder.build());
		sendEvent(event);
	}

	@Override
	public void invokedRun(boolean withDebug, String from, long timeBlockedOnWarmup) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		builder.putProperty("With Debugger", PropertyValue2.ofBoolean(withDebug));
		// Optional launch source: with null the key is left out rather than sent empty.
		if (from != null) {
			builder.putProperty("Launched from", PropertyValue2.ofString(from));
		}
		// Stored as the raw long passed in, with no unit conversion here.
		builder.putProperty("Time blocked by warmup", PropertyValue2.ofLong(timeBlockedOnWarmup));
		Event2 event = Event2.create(getLicenseKey(), EventType.INVOKED_RUN, builder.build());
		sendEvent(event);
	}

	@Override
	public void trackReload() {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		Event2 event = Event2.create(getLicenseKey(), EventType.APPLY_CHANGES, builder.build());
		sendEvent(event);
	}

	@Override
	public void runConfirmation(PropertiesContributor... contributors) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		if (contributors != null) {
			for (PropertiesContributor contributor : contributors) {
				contributor.accept(builder);
			}
		}
		Event2 event = Event2.create(getLicenseKey(), EventType.RUN_CONFIRMATION, builder.build());
		sendEvent(event);
	}

	@Override
	public void trackMissingRunConfig(String from) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		if (from != null) {
			builder.putProperty("Launched from", PropertyValue2.ofString(from));
		}
		Event2 event = Event2.create(getLicenseKey(), EventType.NO_CONFIGURATION_SELECTED, builder.build());
		sendEvent(event);
	}

	@Override
	public void crashAidFeedback(String reason, String result, boolean sendLogs, boolean useEmail, String taskType) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		builder.putProperty("Reason", PropertyValue2.ofString(reason));
		builder.putProperty("Result", PropertyValue2.ofString(result));
		builder.putProperty("Send logs checked", PropertyValue2.ofBoolean(sendLogs));
		builder.putProperty("Use email checked", PropertyValue2.ofBoolean(useEmail));
		if (taskType != null) {
			builder.putProperty("Task type", PropertyValue2.ofString(taskType));
		}
		Event2 event = Event2.create(getLicenseKey(), EventType.FIRST_CRASH_AID_SHOWN, builder.build());
		sendEvent(event);
	}

	@Override
	public void trackFeedbackSent(String to) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		// The to argument is stored under the From key and omitted when null.
		if (to != null) {
			builder.putProperty("From", PropertyValue2.ofString(to));
		}
		Event2 event = Event2.create(getLicenseKey(), EventType.FEEDBACK_SENT, builder.build());
		sendEvent(event);
	}

	@Override
	public void feedbackFailed(Throwable e) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		// Walks the cause chain and gives each throwable a numbered suffix: an exception with one
		// cause yields -1 for the outer one and -2 for its cause. A null argument sends only the
		// base properties.
		int counter = 1;
		while (e != null) {
			addThrowable(builder, "-" + counter, e);
			e = e.getCause();
			counter += 1;
		}
		Event2 event = Event2.create(getLicenseKey(), EventType.SENDING_FEEDBACK_FAILED, builder.build());
		sendEvent(event);
	}

	@Override
	public void applicationInstalledWithoutJRebel(PropertiesContributor contributor) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		// The contributor is called directly, so a null one throws before any event is sent; the
		// same holds for the warmup and dialog methods below.
		contributor.accept(builder);
		Event2 event = Event2.create(getLicenseKey(), EventType.APPLICATION_INSTALLED_WITHOUT_JREBEL, builder.build());
		sendEvent(event);
	}

	@Override
	public void warmupStarted(PropertiesContributor contributor) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		contributor.accept(builder);
		Event2 event = Event2.create(getLicenseKey(), EventType.WARMUP_STARTED, builder.build());
		sendEvent(event);
	}

	@Override
	public void warmupKilled(PropertiesContributor contributor) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		contributor.accept(builder);
		Event2 event = Event2.create(getLicenseKey(), EventType.WARMUP_KILLED, builder.build());
		sendEvent(event);
	}

	@Override
	public void warmupStartFailed(String reason) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		builder.putProperty("Reason", PropertyValue2.ofString(reason));
		Event2 event = Event2.create(getLicenseKey(), EventType.WARMUP_START_FAILED, builder.build());
		sendEvent(event);
	}

	@Override
	public void trackPreparationDialog(PropertiesContributor contributor) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		contributor.accept(builder);
		Event2 event = Event2.create(getLicenseKey(), EventType.WARMUP_IN_PROGRESS_DIALOG, builder.build());
		sendEvent(event);
	}

	@Override
	public void recordWarning(String message) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		builder.putProperty("Message", PropertyValue2.ofString(message));
		// Warnings are reported with the IDE_FAILED type.
		Event2 event = Event2.create(getLicenseKey(), EventType.IDE_FAILED, builder.build());
		sendEvent(event);
	}

	@Override
	public void recordError(String message, Throwable e) {
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(baseMetrics().getProperties());
		builder.putProperty("Log Message", PropertyValue2.ofString(message));
		// Same cause-chain numbering as feedbackFailed, added after the log message.
		int counter = 1;
		while (e != null) {
			addThrowable(builder, "-" + counter, e);
			e = e.getCause();
			counter += 1;
		}
		Event2 event = Event2.create(getLicenseKey(), EventType.UNEXPECTED_ERROR_OCCURRED, builder.build());
		sendEvent(event);
	}

	// Adds the base properties to an incoming event; its keys must not clash with them
	@Override
	public void trackEvent(String groupId, Event2 event) {
		// Uses buildProperties without the registered contributors, so keys that only contributors
		// write are never checked here.
		EventProperties.Builder builder = EventProperties.builder();
		builder.putAllProperties(buildProperties().getProperties());
		for (Map.Entry<String, PropertyValue2> entry : event.getProperties().getProperties().entrySet()) {
			// A duplicate key aborts the whole call with IllegalStateException, and nothing is
			// sent.
			if (builder.hasProperty(entry.getKey())) {
				throw new IllegalStateException("Service and IDE declare the same metrics key " + entry.getKey());
			}
			builder.putProperty(entry.getKey(), entry.getValue());
		}
		// Keeps the caller's group id and event type instead of the license key.
		sendEvent(Event2.create(groupId, event.getType(), builder.build()));
	}

	@Override
	public void reidentify(String groupId, EventProperties props) {
		// groupId is not used; the properties are forwarded as given.
		sendProperties(props);
	}

	@Override
	public void reportUnknownAnnotationProcessors(String[] processorTypes) {
		// Sends one event per processor name, so an empty array sends nothing; only
		// buildProperties is applied, not the contributors.
		for (String processorType : processorTypes) {
			EventProperties.Builder builder = EventProperties.builder();
			builder.putAllProperties(buildProperties().getProperties());
			builder.putProperty("Processor class", PropertyValue2.ofString(processorType));
			Event2 event = Event2.create(getLicenseKey(), EventType.UNKNOWN_PROCESSORS_DETECTED, builder.build());
			sendEvent(event);
		}
	}

	/**
	 * Runs in two phases. First it always sends the license profile contributors: the expired flag
	 * is null at IdeStartup and false otherwise, and the Installed plugin status is added only for
	 * Activated. Then, except at IdeStartup, it sends the matching event carrying the user and
	 * zero-id properties again.
	 */
	private void reportActivation(ActivationEvent type, LicenseWrapper license, String startedFrom, LicenseWrapper oldLicense) {
		List<PropertiesContributor> contributors = new ArrayList<>();
		contributors.add(new ValidFromProperties(license));
		contributors.add(new LicenseExpiryMetric(type == ActivationEvent.IdeStartup ? null : false, license.getExpiryDate()));
		contributors.add(new ZeroIdProperties(license));
		contributors.add(new UserProperties(license));
		if (type == ActivationEvent.Activated) {
			contributors.add(new PluginStatusProperties(PluginStatus.Installed));
		}
		sendContributors(contributors);

		if (type != ActivationEvent.IdeStartup) {
			EventProperties.Builder builder = EventProperties.builder();
			builder.putAllProperties(baseMetrics().getProperties());
			new UserProperties(license).accept(builder);
			new ZeroIdProperties(license).accept(builder);
			if (oldLicense != null) {
				// The previous license's key is recorded under Previous Email.
				builder.putProperty("Previous Email", PropertyValue2.ofString(oldLicense.getLicenseKey()));
			}
			if (startedFrom != null) {
				builder.putProperty("Started from", PropertyValue2.ofString(startedFrom));
			}
			if (type == ActivationEvent.Activated) {
				Event2 event = Event2.create(getLicenseKey(), EventType.ACTIVATED, builder.build());
				sendEvent(event);
			} else if (type == ActivationEvent.Reactivated) {
				Event2 event = Event2.create(getLicenseKey(), EventType.REACTIVATED, builder.build());
				sendEvent(event);
			} else {
				throw new IllegalStateException("Unsupported type " + type);
			}
		}
	}
}
