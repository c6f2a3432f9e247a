/*
 * Declares the reporting service contract: a set of string keys used as message property names and
 * preference keys, plus operations that build and send each kind of report. Some keys are read by
 * the message builders: StatisticsMessage copies the two setup-guide keys from preferences into
 * messages and sets at most one of the PaaS keys. Other keys, such as consent and startup mode,
 * have the same text as literals that StatisticsMessage writes directly. Implementations choose
 * how each send is filtered and delivered.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public interface Metrics {

    String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
    String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";
    String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";

    // NPS
    String NPS_SHOWING_COUNT = "nps.showing-count";
    String NPS_TIME_SUBMITTED = "nps.time-submitted";
    String NPS_SCORE = "nps.score";
    String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";

    // ide support
    String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
    String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
    String IDE_SUPPORT_SEND_SUCCESSFUL = "ide-support.send-successful";
    String IDE_SUPPORT_ISSUE = "ide-support.issue";
    String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
    String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";

    // rebel.xml properties
    String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
    String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";
    String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";

    // IDE data
    String IDE_STARTUP_SCENARIO = "ide.startup-scenario";

    String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";

    String IDE_AGENT_SOURCE = "ide.agent.source";

    String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";

    String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";

    String STATS_SENT_BY = "stats.sent-by";

    String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";

    String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";
    String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";

    String IDE_LS_AUTORENEW_OFFLINE = "ide.ls.autorenew-offline";

    String ZTLM_MIGRATION_TIME = "migration.ztlm-automigrated-at";

    String LS_BULK_STATISTICS = "license-server.bulk-stats";

    /**
     * addPaasProviderValues sets at most one of these three to true, chosen by the prefix of the
     * rebel.cloud.platform system property.
     */
    String PAAS_CLOUDFOUNDRY = "paas.cloud-foundry";
    String PAAS_OPENSHIFT = "paas.openshift";
    String PAAS_HANACLOUD = "paas.hana-cloud";

    /**
     * StatisticsMessage writes "reporting.consent" as a literal rather than through this constant,
     * so changing this value alone would make the two differ.
     */
    String REPORTING_CONSENT = "reporting.consent";
    String REPORTING_CONSENT_TIME = "reporting.consent-time";
    String REPORTING_CONSENT_TYPE = "reporting.consent-type";

    String REPORTING_NO_REPORTING = "reporting.no-reporting";

    /**
     * systemPropertyValues writes the literal "startup-mode" with "cli" or "ide", so this value
     * must stay in step with it.
     */
    String STARTUP_MODE = "startup-mode";

    String IDE_REDEPLOY_TIME_CONFIG_SHOWN = "ide.redeploy-time-config.shown";
    String IDE_REDEPLOY_TIME_CONFIG_SUBMITTED = "ide.redeploy-time-config.submitted";

    String IDE_AGENT_AUTO_ENABLE_COUNT = "ide.agent.auto-enable-count";
    String IDE_AGENT_AUTO_ENABLE_TIME = "ide.agent.auto-enable-time";

    /**
     * setupGuideValues reads both setup-guide keys from preferences and adds them under the same
     * names, and only when the stored value is non-null.
     */
    String IDE_SETUP_GUIDE_STATE = "ide.setup-guide.state";
    String IDE_SETUP_GUIDE_PILOT = "ide.setup-guide.pilot";

    String IDE_JR_SETUP_IMPORTED = "ide.settings-imported";

    String IDE_COUNT_PROJECT_PATH_VARIABLES = "ide.rebel-xml.project-path-variables";

	void persistVmStatsProperties();

	/**
	 * ActivateMessage.create takes a props map of the same type and copies each non-null entry
	 * into the activation message.
	 */
	void sendActivationMessage(Licensing.SDKLicenseInfo info, Map<String, Object> props, MessageInterceptor interceptor,
            MessageInterceptor secondInterceptor);

	void sendReloadMessage();

    void sendConfiguredMessage(boolean isUpdate);

    void sendStartupMessage();

    void sendStatsMessage();

    /**
     * Varargs overload; the interceptors are passed alongside the property map and the aggregate
     * flag.
     */
    void sendStatsMessage(boolean aggregate, Map<String, ?> properties, MessageInterceptor... messageInterceptors);

    void sendTechStackMessage();

    /**
     * Returns a built message without sending it.
     */
    ReportMessage createStatsMessage();

    void sendMulticastMessage();

    void sendConnectivityMessage(boolean success);

    void sendMessage(MessageBuilder builder);

    /**
     * Overload that takes an explicit interceptor list instead of none.
     */
    void sendMessage(MessageBuilder builder, List<MessageInterceptor> interceptors);

    void shutdown();
}
