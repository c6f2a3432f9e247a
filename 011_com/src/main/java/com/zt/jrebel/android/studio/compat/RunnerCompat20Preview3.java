/*
 * Adapts generic run configurations and running states to the Android run classes by casting them,
 * and reads or replaces private fields of AndroidRunningState through reflection. setAppLauncher
 * swaps in a launcher that hands the real launch to a callback on the application's event thread.
 * setDeploy rebuilds the launch options with only the deploy flag changed. Most methods cast
 * without checking, so callers should first test with isAndroidRunConfig or isAndroidRunningState
 * to avoid a ClassCastException.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.TimeoutException;
import com.android.tools.idea.run.AndroidApplicationLauncher;
import com.android.tools.idea.run.AndroidRunConfiguration;
import com.android.tools.idea.run.AndroidRunningState;
import com.android.tools.idea.run.LaunchOptions;
import com.android.tools.idea.run.editor.LaunchOptionState;
import com.android.tools.idea.run.editor.SpecificActivityLaunch;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.util.ExecutionErrorDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.LoggerProvider;

import java.io.IOException;
import java.lang.reflect.Field;

import org.slf4j.Logger;

public class RunnerCompat20Preview3 implements RunnerCompat {

	public static final Logger log = LoggerProvider.getLogger(RunnerCompat20Preview3.class);

	@Override
	public LaunchMode getLaunchMode(final RunConfiguration configuration) {
		// MODE is read from the configuration's public field; any value other than the two matched
		// strings, including null, falls back to DEFAULT_ACTIVITY.
		final String mode = ((AndroidRunConfiguration) configuration).MODE;

		if ("specific_activity".equals(mode)) {
			return LaunchMode.SPECIFIED_ACTIVITY;
		} else if ("do_nothing".equals(mode)) {
			return LaunchMode.NONE;
		} else {
			return LaunchMode.DEFAULT_ACTIVITY;
		}
	}

	@Override
	public String getLaunchActivity(final RunConfiguration configuration) {
		// Looks up the option state stored under the same "specific_activity" key; the result is
		// null when that state is missing or of another type.
		LaunchOptionState optionState = ((AndroidRunConfiguration) configuration)
				.getLaunchOptionState("specific_activity");

		if (optionState instanceof SpecificActivityLaunch.State) {
			SpecificActivityLaunch.State specificActivityState = (SpecificActivityLaunch.State) optionState;

			return specificActivityState.ACTIVITY_CLASS;
		} else {
			return null;
		}
	}

	@Override
	public boolean isAndroidRunningState(final RunProfileState state) {
		return state instanceof AndroidRunningState;
	}

	@Override
	public RunConfiguration getConfigurationFromState(final RunProfileState state) {
		// Goes through getEnvironment, so a state that is not an AndroidRunningState fails there
		// with a ClassCastException.
		return getEnvironment(state).getRunnerAndConfigurationSettings().getConfiguration();
	}

	@Override
	public void setAppLauncher(final RunProfileState state, final JRebelApplauncher launchCallback) throws ExecutionException {
		// strategy: No-launch and invoke launching as jrebel agent
		// wants it
		AndroidApplicationLauncher launcher = new AndroidApplicationLauncher() {
			@Override
			public LaunchResult launch(final AndroidRunningState androidRunningState, final IDevice iDevice)
					throws IOException, AdbCommandRejectedException, TimeoutException {
				// The launcher starts nothing on the device itself: it queues the callback with
				// invokeLater and returns at once. The callback then runs on the event thread, and
				// an ExecutionException from it is shown in an error dialog instead of reaching
				// the caller.
				ApplicationManager.getApplication().invokeLater(
						new Runnable() {
							@Override
							public void run() {
								try {
									launchCallback.launchApp(androidRunningState, iDevice);
								} catch (ExecutionException e) {
									ExecutionErrorDialog.show(e, "JRebel for Android", androidRunningState.getEnvironment()
											.getProject());
								}
							}
						});
				// NOTHING_TO_DO reports that this launcher did no launch of its own.
				return LaunchResult.NOTHING_TO_DO;
			}
		};

		try {
			// The field is private, so it is replaced by reflection; any failure, such as the
			// field being absent, is logged and rethrown as ExecutionException.
			Field field = AndroidRunningState.class.getDeclaredField("myApplicationLauncher");
			field.setAccessible(true);
			field.set(state, launcher);
		} catch (Exception e) {
			log.error("Could not set noLaunch on android runstate", e);

			throw new ExecutionException(e);
		}
	}

	@Override
	public void setDeploy(final RunProfileState state, final boolean deploy) throws ExecutionException {
		try {
			Field field = AndroidRunningState.class.getDeclaredField("myLaunchOptions");
			field.setAccessible(true);

			// The options are rebuilt rather than edited: debug, logcat, force-stop and skip-noop
			// settings are copied from the current object and only deploy takes the new value. A
			// null field value would throw NullPointerException here, which the catch wraps.
			LaunchOptions options = (LaunchOptions) field.get(state);
			field.set(
					state,
					LaunchOptions
							.builder()
							.setDeploy(deploy)
							.setDebug(options.isDebug())
							.setClearLogcatBeforeStart(options.isClearLogcatBeforeStart())
							.setForceStopRunningApp(options.isForceStopRunningApp())
							.setOpenLogcatAutomatically(options.isOpenLogcatAutomatically())
							.setSkipNoopApkInstallations(options.isSkipNoopApkInstallations())
							.build());
		} catch (Exception e) {
			log.error("Could not set deploy on android runstate", e);

			throw new ExecutionException(e);
		}
	}

	@Override
	public ExecutionEnvironment getEnvironment(final RunProfileState state) {
		// Unchecked cast; callers must pass an AndroidRunningState.
		return ((AndroidRunningState) state).getEnvironment();
	}

	@Override
	public Module getModule(final RunProfileState state) {
		return ((AndroidRunningState) state).getModule();
	}

	@Override
	public boolean isAndroidRunConfig(final RunConfiguration configuration) {
		return configuration instanceof AndroidRunConfiguration;
	}

	@Override
	public Module[] getModules(final RunConfiguration configuration) {
		// Unchecked cast; callers must pass an AndroidRunConfiguration.
		return ((AndroidRunConfiguration) configuration).getModules();
	}
}
