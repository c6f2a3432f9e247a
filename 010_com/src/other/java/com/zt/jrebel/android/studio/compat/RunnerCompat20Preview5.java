/*
 * Adapts the Android Studio 2.0 Preview 5 run classes to RunnerCompat. Configuration queries cast
 * to AndroidRunConfiguration and read its mode and launch options. State queries read private
 * fields of AndroidRunState ("myEnv", "myModule", "myDeviceFutures") by reflection.
 * launchImmediately takes the first device future from the state and passes that device's serial
 * number to the launcher, either at once or from a listener on the future. setAppLauncher and
 * setDeploy are not supported here.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.ddmlib.IDevice;
import com.android.tools.idea.run.AndroidRunConfiguration;
import com.android.tools.idea.run.AndroidRunState;
import com.android.tools.idea.run.editor.LaunchOptionState;
import com.android.tools.idea.run.editor.SpecificActivityLaunch;
import com.google.common.util.concurrent.ListenableFuture;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.studio.LogFactory;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * {@link RunnerCompat} implementation for Android Studio 2.0 Preview 5, where the run state keeps its devices
 * as a collection of device futures.
 */
public class RunnerCompat20Preview5 implements RunnerCompat {
	
	public static final Logger log = LogFactory.getLogger(RunnerCompat20Preview5.class);
	
	
	/**
	 * Any other mode, null included, falls through to DEFAULT_ACTIVITY.
	 */
	@Override public RunnerCompat.LaunchMode getLaunchMode(RunConfiguration config) {
		AndroidRunConfiguration arc = (AndroidRunConfiguration) config;
		String mode = arc.MODE;
		if ("specific_activity".equals(mode)) {
			return RunnerCompat.LaunchMode.SPECIFIED_ACTIVITY;
		}
		if ("do_nothing".equals(mode)) {
			return RunnerCompat.LaunchMode.NONE;
		}
		return RunnerCompat.LaunchMode.DEFAULT_ACTIVITY;
	}
	
	@Override public String getLaunchActivity(RunConfiguration config) {
		AndroidRunConfiguration arc = (AndroidRunConfiguration) config;
		// Returns null when the stored option state is not a SpecificActivityLaunch.State, which
		// includes when there is none.
		LaunchOptionState launchState = arc.getLaunchOptionState("specific_activity");
		if (launchState instanceof SpecificActivityLaunch.State) {
			return ((SpecificActivityLaunch.State) launchState).ACTIVITY_CLASS;
		}
		return null;
	}
	
	@Override public boolean isAndroidRunningState(RunProfileState state) {
		return state instanceof AndroidRunState;
	}
	
	@Override public RunConfiguration getConfigurationFromState(RunProfileState state) {
		ExecutionEnvironment env = getEnvironment(state);
		// Goes through the reflected environment, so it fails the same way getEnvironment does.
		return env.getRunnerAndConfigurationSettings().getConfiguration();
	}
	
	@Override public ExecutionEnvironment getEnvironment(RunProfileState state) {
		try {
			// A missing or inaccessible field, or a state of another class, surfaces as a
			// RuntimeException that wraps the cause.
			Field myEnviroment = AndroidRunState.class.getDeclaredField("myEnv");
			myEnviroment.setAccessible(true);
			return (ExecutionEnvironment) myEnviroment.get(state);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override public Module getModule(RunProfileState state) {
		try {
			Field myModule = AndroidRunState.class.getDeclaredField("myModule");
			myModule.setAccessible(true);
			return (Module) myModule.get(state);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void setAppLauncher(RunProfileState state, JRebelApplauncher jRebelApplauncher) throws ExecutionException {
		// Always throws, so with this implementation callers must use launchImmediately.
		throw new UnsupportedOperationException("setAppLauncher should not be called on this AS version");
	}
	
	@Override
	public void setDeploy(RunProfileState state, boolean deploy) throws ExecutionException {
		throw new UnsupportedOperationException("setDeploy should not be called on this AS version");
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean launchImmediately(RunProfileState state, final JRebelApplauncher launcher) throws ExecutionException {
		try {
			Field fields = AndroidRunState.class.getDeclaredField("myDeviceFutures");
			fields.setAccessible(true);
			// Only the first device is used. An empty collection throws NoSuchElementException,
			// which the RuntimeException branch rethrows.
			ListenableFuture<IDevice> deviceFuture = ((Collection<ListenableFuture<IDevice>>) fields.get(state)).iterator().next();
			
			if (deviceFuture.isDone()) {
				// The device is already resolved, so the launch runs on the calling thread and any
				// failure propagates to the caller.
				launcher.launchApp(state, deviceFuture.get().getSerialNumber());
			} else {
				deviceFuture.addListener(new Runnable() {
					@Override
					public void run() {
						try {
							IDevice device;
							try {
								device = deviceFuture.get();
							} catch (Exception e) {
								// Wrapped so that failing to get the device reaches handleError
								// the same way launch failures do.
								throw new ExecutionException(e);
							}
							launcher.launchApp(state, device.getSerialNumber());
						} catch (Exception e) {
							launcher.handleError(e);
						}
					}
					
				}, new Executor() {
					@Override
					public void execute(Runnable runnable) {
						runnable.run();
					}
				});
			}
			// True in both branches, even while the launch is still pending.
			return true;
		} catch (ExecutionException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override public boolean isAndroidRunConfig(RunConfiguration config) {
		return config instanceof AndroidRunConfiguration;
	}
	
	@Override public Module[] getModules(RunConfiguration config) {
		return ((AndroidRunConfiguration) config).getModules();
	}
}
