/*
 * Metrics event kinds, each with a human-readable label.
 */
package com.talnolio.jrebel.android.studio;

public enum EventType {
	ACTIVATED("Activated"),
	ACTIVATION_FAILED("Activation Failed"),
	REACTIVATED("Reactivated"),
	TUTORIAL_SHOWN("Tutorial Shown"),
	UPGRADED("Upgraded"),
	CONFIGURED_GRADLE("Configured Gradle"),
	INVOKED_RUN("Invoked Run"),
	RUN_CONFIRMATION("Run Confirmation"),
	NO_CONFIGURATION_SELECTED("No Configuration Selected"),
	/**
	 * From here on, several labels use lowercase words or differ from the constant's wording, so
	 * the label cannot be derived from the constant name.
	 */
	APPLY_CHANGES("Apply changes"),
	LICENSE_EXPIRED("License expired"), 
	BUILD_OUTDATED("Build outdated"), 
	FIRST_CRASH_AID_SHOWN("Showed first aid notification"), 
	SENDING_FEEDBACK_FAILED("Sending Feedback Failed"), 
	FEEDBACK_SENT("Submitted support ticket"), 
	WARMUP_STARTED("Warmup started"), 
	WARMUP_KILLED("Warmup killed"), 
	WARMUP_START_FAILED("Warmup start failed"), 
	WARMUP_IN_PROGRESS_DIALOG("Showed warmup in progress dialog"), 
	IDE_FAILED("IDE Failed"),
	APPLICATION_INSTALLED_WITHOUT_JREBEL("Application installed without JRebel"), 
	SERVICE_STARTED("Service started"),
	APPLICATION_INSTALLED("Application Installed"), 
	RELOADED("Reloaded"),
	UNEXPECTED_ERROR_OCCURRED("Unexpected Error Occurred"),
	APPLICATION_CRASHED("Application crashed"),
	SERVICE_STOPPED("Service stopped"),
	UNSUPPORTED_CHANGE_DETECTED("Unsupported change detected"),
	RUN_FAILED("Run failed"),
	APPLY_CHANGES_FAILED("Apply changes failed"),
	APPLICATION_UNINSTALL_REQUIRED("Uninstall Required"),
	UNKNOWN_PROCESSORS_DETECTED("Unknown processors detected"),
	WARMUP_FINISHED("Warmup finished"),
	RESTART_STARTED("Restart started"),
	RESTART_FINISHED("Restart finished"),
	RESTART_FAILED("Restart failed");

	private final String displayName;

	private EventType(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
