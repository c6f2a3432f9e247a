/*
 * Counts the JRebel-enabled IDE modules by how their rebel.xml is generated and sends those counts
 * as IDE metrics messages. getMetrics builds the counts by filtering and subtracting module lists.
 * sendConvertMessage sends one message right away for a given action. scheduleStatusMessage starts
 * a daily task that sends a STATUS message at most once per calendar week starting Monday, tracked
 * through a timestamp kept in preferences. Counts of projects available for Gradle or Maven come
 * from the caller's provider and are attached to each message.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.collections.ListUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class SharedRebelXmlGenerationMetrics {

  /**
   * Preference key for the epoch milliseconds of the last STATUS send; it is read before each
   * weekly attempt and written after sending.
   */
  private static final String PREF_LAST_SENT = "ide.rebel-xml-config.last-send-time";

  /**
   * The available-project counts are wrapped in a lambda, so the provider is called only when the
   * builder invokes it.
   */
  public static void sendConvertMessage(RebelXmlAction action, int changedModules, BuildToolCountProvider provider) {
    RebelXmlConfigMessageBuilder message = new RebelXmlConfigMessageBuilder(
        action,
        changedModules,
        getMetrics(true),
        () -> getAvailableProjectCounts(provider)
    );
    IdeMetricsInstance.getInstance().sendMessage(message);
  }

  public static Map<String, Object> getAdditionalMetrics() {
    return getMetrics(false);
  }

  /**
   * Counts come from subtraction, e.g. 10 JRebel modules with 6 IDE-generated give
   * projects-external 4; with isSeparateEvent, 4 of those 6 having auto-convert gives
   * projects-no-autoconvert 2, and 1 recently checked gives projects-not-processed 1 and
   * projects-no-external-plugin 3. LinkedHashMap keeps the keys in insertion order.
   */
  private static Map<String, Object> getMetrics(boolean isSeparateEvent) {
    List<IdeModule> modules = getJRebelModules();
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("projects-total", modules.size());

    List<IdeModule> ideGenModules = SharedExternalAutoConvert.filterToIdeGenerationModules(modules);
    result.put("ide.rebel-xml.projects-ide", ideGenModules.size());

    List<IdeModule> externalGenModules = subtract(modules, ideGenModules);
    result.put("ide.rebel-xml.projects-external", externalGenModules.size());
    result.putAll(getBuildToolCounts(externalGenModules));

    if (isSeparateEvent) {
      List<IdeModule> autoConvertModules = SharedExternalAutoConvert.filterToAutoconvertEnabledModules(ideGenModules);
      List<IdeModule> noAutoConvertModules = subtract(ideGenModules, autoConvertModules);
      result.put("projects-no-autoconvert", noAutoConvertModules.size());

      List<IdeModule> notProcessedModules = SharedExternalAutoConvert.filterRecentlyCheckedModules(autoConvertModules);
      result.put("projects-not-processed", notProcessedModules.size());

      List<IdeModule> noExternalPluginModules = subtract(autoConvertModules, notProcessedModules);
      result.put("projects-no-external-plugin", noExternalPluginModules.size());

      result.put("global-no-autoconvert", IdeInstance.getInstance().isExternalAutoconvertDisabled());
    }

    return result;
	}

	private static List<IdeModule> getJRebelModules() {
		List<IdeModule> result = new ArrayList<>();
		for (IdeModule module : IdeInstance.getInstance().getModules()) {
			if (module.isJRebelEnabled()) {
				result.add(module);
			}
		}
		return result;
	}

	/**
	 * Modules with any other saved tool, or none, count toward neither key; both keys are always
	 * written, even when 0.
	 */
	private static Map<String, Object> getBuildToolCounts(List<IdeModule> externalGenModules) {

		Map<String, Object> result = new LinkedHashMap<>();
		int gradle = 0;
		int maven = 0;

		for (IdeModule module : externalGenModules) {
			BuildTool tool = module.getSavedRebelXmlBuildTool();
			if (tool == BuildTool.GRADLE) {
				gradle++;
			} else if (tool == BuildTool.MAVEN) {
				maven++;
			}
		}
		result.put("ide.rebel-xml.projects-gradle", gradle);
		result.put("ide.rebel-xml.projects-maven", maven);
    return result;
  }

	/**
	 * ListUtils.subtract returns a new list with one occurrence removed for each element of list2,
	 * leaving both inputs unchanged.
	 */
	private static <T> List<T> subtract(List<T> list1, List<T> list2) {
		return ListUtils.subtract(list1, list2);
	}

  /**
   * The first run comes after 1 minute, then 1440 minutes after each run ends; the weekly check
   * inside trySendStatus limits actual sending.
   */
  public static void scheduleStatusMessage(BuildToolCountProvider provider) {
    SharedRebelXmlGenerationMetrics metrics = new SharedRebelXmlGenerationMetrics();
    Runnable task = () -> metrics.trySendStatus(provider);
    SharedScheduler.getExecutor().scheduleWithFixedDelay(task, 1, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
  }

  private void trySendStatus(BuildToolCountProvider provider) {
    long lastSent = prefs().getLong(PREF_LAST_SENT, -1);

    if (canNotSendStatusEvent(lastSent)) return;

    // The send time is stored from the interceptor's afterSending hook rather than before sending,
    // so the weekly limit is tied to the message actually being sent.
    MessageInterceptor interceptor = new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        prefs().putLong(PREF_LAST_SENT, System.currentTimeMillis());
      }
    };

    RebelXmlConfigMessageBuilder messge = new RebelXmlConfigMessageBuilder(
        RebelXmlAction.STATUS,
        0,
        getMetrics(true),
        () -> getAvailableProjectCounts(provider)
    );
    IdeMetricsInstance.getInstance().sendMessage(messge, Collections.singletonList(interceptor));
  }

  /**
   * -1 means never sent, so sending is allowed; otherwise a send after this Monday's midnight
   * blocks it, e.g. on a Wednesday a Tuesday send blocks, while one on the previous Sunday does
   * not.
   */
  private boolean canNotSendStatusEvent(long lastSent) {
    if (lastSent == -1) return false;

    return lastSent > startOfCurrentWeek();
  }

  /**
   * Truncates to today's midnight, then steps back one day at a time until Monday, at most six
   * steps; on a Monday it returns that day's midnight.
   */
  private long startOfCurrentWeek() {
    Calendar cal = DateUtils.truncate(Time.calendar(), Calendar.DATE);
    while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
      cal.add(Calendar.DATE, -1);
    }
    return cal.getTimeInMillis();
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  public static Map<String, Object> getAvailableProjectCounts(BuildToolCountProvider provider) {
    BuildToolCount count = provider.getCount();
    Map<String, Object> result = new LinkedHashMap<>();

    result.put("ide.rebel-xml.projects-gradle-available", count.getGradleCount());
    result.put("ide.rebel-xml.projects-maven-available", count.getMavenCount());
    return result;
  }

  public interface BuildToolCountProvider {
    BuildToolCount getCount();
  }

  public static class BuildToolCount {
    private final int maven;
    private final int gradle;

    /**
     * Takes the Maven count first, then the Gradle count.
     */
    public BuildToolCount(int maven, int gradle) {
      this.maven = maven;
      this.gradle = gradle;
    }

    public int getMavenCount() {
      return maven;
    }

    public int getGradleCount() {
      return gradle;
    }
  }
}
