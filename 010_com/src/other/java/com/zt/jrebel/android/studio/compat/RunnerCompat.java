/*
 * Declares what the plugin needs from an Android run configuration and its running state, so that
 * each Android Studio release can supply its own implementation behind one interface.
 */
package com.zt.jrebel.android.studio.compat;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;

public interface RunnerCompat {
	
	boolean isAndroidRunConfig(RunConfiguration config);
	
	Module[] getModules(RunConfiguration config);
	
	RunnerCompat.LaunchMode getLaunchMode(RunConfiguration config);
	
	String getLaunchActivity(RunConfiguration config);
	
	boolean isAndroidRunningState(RunProfileState state);
	
	RunConfiguration getConfigurationFromState(RunProfileState state);
	
	ExecutionEnvironment getEnvironment(RunProfileState state);
	
	Module getModule(RunProfileState state);
	
	void setAppLauncher(RunProfileState state, JRebelApplauncher jRebelApplauncher) throws ExecutionException;
	
	void setDeploy(RunProfileState state, boolean deploy) throws ExecutionException;
	
	/**
	 * The implementations shown return true and launch on the device now or once it is available,
	 * reporting deferred failures through the launcher's handleError.
	 */
	boolean launchImmediately(RunProfileState state, JRebelApplauncher jRebelApplauncher) throws ExecutionException;
	
	
	/**
	 * Implementations map the configuration mode "specific_activity" to SPECIFIED_ACTIVITY,
	 * "do_nothing" to NONE, and any other value to DEFAULT_ACTIVITY.
	 */
	enum LaunchMode {
		DEFAULT_ACTIVITY, SPECIFIED_ACTIVITY, NONE
	}
	
}
