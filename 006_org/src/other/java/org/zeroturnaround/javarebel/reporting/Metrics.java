/*
 * Declares the reporting contract: string keys for individual metrics, plus operations that
 * persist VM stats and build or send messages. Callers pass in license info, consent properties,
 * extra stats and MessageInterceptor chains. As an interface it holds no behavior itself, so
 * matters such as blocking, ordering and failure handling are decided by the implementing classes.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public interface Metrics {

	/**
	 * Interface fields are implicitly public static final, so each key is a compile-time constant.
	 * Most values are dot-separated, with a leading segment naming the area, such as ide, nps or
	 * reporting.
	 */
	public static String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
	public static String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";
	public static String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";

	public static String NPS_SHOWING_COUNT = "nps.showing-count";
	public static String NPS_TIME_SUBMITTED = "nps.time-submitted";
	public static String NPS_SCORE = "nps.score";
	public static String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";

	public static String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
	public static String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
	public static String IDE_SUPPORT_SEND_SUCCESSFUL = "ide-support.send-successful";
	public static String IDE_SUPPORT_ISSUE = "ide-support.issue";
	public static String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
	public static String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";

	public static String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
	public static String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";
	public static String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";
	public static String IDE_STARTUP_SCENARIO = "ide.startup-scenario";
	public static String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";
	public static String IDE_AGENT_SOURCE = "ide.agent.source";

	public static String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";
	/**
	 * Unlike its neighbours, this value has no dotted prefix, so filtering keys by "ide." or
	 * "ide-protocol." will not match it.
	 */
	public static String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";

	public static String STATS_SENT_BY = "stats.sent-by";

	public static String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";
	public static String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";
	public static String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";
	public static String IDE_LS_AUTORENEW_OFFLINE = "ide.ls.autorenew-offline";

	public static String ZTLM_MIGRATION_TIME = "migration.ztlm-automigrated-at";

	public static String LS_BULK_STATISTICS = "license-server.bulk-stats";

	public static String PAAS_CLOUDFOUNDRY = "paas.cloud-foundry";
	public static String PAAS_OPENSHIFT = "paas.openshift";
	public static String PAAS_HANACLOUD = "paas.hana-cloud";

	public static String REPORTING_CONSENT = "reporting.consent";
	public static String REPORTING_CONSENT_TIME = "reporting.consent-time";
	public static String REPORTING_CONSENT_TYPE = "reporting.consent-type";
	public static String REPORTING_NO_REPORTING = "reporting.no-reporting";

	public static String STARTUP_MODE = "startup-mode";

	// IDE time to redeploy configuration
	public static String IDE_REDEPLOY_TIME_CONFIG_SHOWN = "ide.redeploy-time-config.shown";
	public static String IDE_REDEPLOY_TIME_CONFIG_SUBMITTED = "ide.redeploy-time-config.submitted";

	// IDE agent auto-enable tracking
	public static String IDE_AGENT_AUTO_ENABLE_COUNT = "ide.agent.auto-enable-count";
	public static String IDE_AGENT_AUTO_ENABLE_TIME = "ide.agent.auto-enable-time";

	// IDE setup guide
	public static String IDE_SETUP_GUIDE_STATE = "ide.setup-guide.state";
	public static String IDE_SETUP_GUIDE_PILOT = "ide.setup-guide.pilot";


	// did user import JR config
	public static String IDE_JR_SETUP_IMPORTED = "ide.settings-imported";

	void persistVmStatsProperties();

	/**
	 * Takes two separate interceptor arguments besides the consent map, unlike the list or varargs
	 * forms used by the other send methods.
	 */
	void sendActivationMessage(Licensing.SDKLicenseInfo activationStatus, Map<String, Object> consentProperties, MessageInterceptor messageInterceptor, MessageInterceptor additionalInterceptor);

	void sendReloadMessage();

	void sendConfiguredMessage(boolean evalOnly);

	void sendStartupMessage();

	void sendStatsMessage();

	/**
	 * The varargs parameter lets callers pass zero or more interceptors. The extra stats map is
	 * typed Map<String, ?>, so callers can hand in maps with any value type.
	 */
	void sendStatsMessage(boolean block, Map<String, ?> extraStats, MessageInterceptor... messageInterceptors);

	void sendTechStackMessage();

	/**
	 * Returns the message as a ReportMessage, unlike the send methods, which all return void.
	 */
	ReportMessage createStatsMessage();

	void sendMulticastMessage();

	void sendConnectivityMessage(boolean status);

	void sendMessage(MessageBuilder message);

	/**
	 * Takes the same builder input as the single-argument form, plus a list of interceptors.
	 */
	void sendMessage(MessageBuilder message, List<MessageInterceptor> messageInterceptors);

	void shutdown();

}
