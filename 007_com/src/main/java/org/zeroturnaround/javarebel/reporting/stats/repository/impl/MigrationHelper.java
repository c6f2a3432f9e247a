/*
 * Migrates legacy on-disk statistics into a StatisticsRepository: per-day files named javarebel_
 * plus a yyyyMMdd date plus .stats, and one javarebel.stats reload log, all under the base
 * directory. Each file is read line by line, with colon-separated fields dispatched on the first
 * token. The values are added to, or max-merged into, daily and common repository fields. Every
 * file read is queued in toDelete, and the queue is deleted only after repository.commit() reports
 * success, so a failed commit leaves the old files in place for a later run.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class MigrationHelper {

	/**
	 * Used only to bucket remote-sync timestamps; for example, 2 * 86400000 + 5 divided by this
	 * gives day 2.
	 */
	private static final long MILLIS_PER_DAY = 86400000L;

	public static final String HEARTBEAT_LINE = "--- heartbeat ---";
	public static final String STARTUP_LINE = "startup";
	public static final String RUNNING_LINE = "running";
	public static final String RELOAD_LINE = "reload";
	public static final String PROPERTY_LINE = "plugininfo";
	public static final String REMOTE_SYNC_LINE = "remoteSync";
	public static final String RELOADABLE_CLASSES = "reloadable-classes";

	public static final String MAX_MEMORY_USED = "max-memory-used";

	private static final Logger log = LoggerFactory.getLogger("Core-Stat");

	private final StatisticsRepository repository;
	private final File rebelBase;
	/**
	 * Files already read, in read order; cleared only after a successful commit and deletion pass.
	 */
	private final List<File> toDelete = new ArrayList<File>();
	private final SimpleDateFormat dateFormat;

	public MigrationHelper(StatisticsRepository repository, File rebelBase) {
		this.repository = repository;
		this.rebelBase = rebelBase;
		this.dateFormat = getDailyUpdateFileFormat();
	}

	private SimpleDateFormat getDailyUpdateFileFormat() {
		// Quoted literals make parse() accept only the date portion, interpreted in
		// Time.timeZone() rather than the default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
		sdf.setTimeZone(Time.timeZone());
		return sdf;
	}

	/**
	 * Order matters: both readers must run before commit, because they only stage repository
	 * changes and fill toDelete.
	 */
	public void migrate() {
		readDailyStatistics(rebelBase);
		readReloads(new File(rebelBase, "javarebel.stats"));
		if (repository.commit()) {
			for (File file : toDelete) {
				if (!file.delete()) {
					log.warn("Failed to delete file {}", file);
				}
			}
			toDelete.clear();
		} else {
			log.error("Failed to migrate metrics statistics");
		}
	}

	private void readDailyStatistics(File base) {
		String[] files = base.list();
		for (String file : files) {
			Date date = parseStatisticFilename(file);
			if (date != null) {
				initDailyStatistics(new File(base, file), StatisticsTime.getDayIdFromUTCTime(date.getTime()));
			}
		}
	}

	private Date parseStatisticFilename(String file) {
		// The prefix/suffix check keeps unrelated files, including javarebel.stats itself, out of
		// the parser; a name that still fails to parse yields null and is skipped.
		if (file.startsWith("javarebel_") && file.endsWith(".stats")) {
			try {
				return dateFormat.parse(file);
			} catch (ParseException e) {
				// ignore;
			}
		}
		return null;
	}

	private void initDailyStatistics(File file, long day) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			try {
				Map<String, String> properties = new HashMap<String, String>();
				String line;
				// Unknown first tokens are ignored, and a field-specific parser handles each
				// recognised one; the day comes from the file name, not the line.
				while ((line = reader.readLine()) != null) {
					String[] split = line.split(":");
					if (STARTUP_LINE.equals(split[0])) {
						parseStartupLine(split, day);
					} else if (PROPERTY_LINE.equals(split[0])) {
						parsePropertyLine(split, properties);
					} else if (RUNNING_LINE.equals(split[0])) {
						parseRunningLine(split, day);
					} else if (RELOAD_LINE.equals(split[0])) {
						parseReloadLine(split, day);
					} else if (RELOADABLE_CLASSES.equals(split[0])) {
						parseStatLine(DailyFieldId.RELOADABLE_CLASSES_COUNT, split, day);
					} else if (MAX_MEMORY_USED.equals(split[0])) {
						parseStatLine(DailyFieldId.MAX_MEMORY_USED, split, day);
					}
				}
				// Properties from all plugininfo lines in the file are stored in one call; a
				// repeated key keeps its last value.
				repository.setDailyProperties(day, properties);
			} finally {
				reader.close();
				// Queued even if a parser threw partway, so a partly read file is still deleted
				// after a successful commit.
				toDelete.add(file);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	private void parseReloadLine(String[] split, long day) {
		// Counts the tokens after the first two: for "reload:a:b:c:d", split gives 5 tokens, so 3
		// is added.
		repository.incrementDailyField(day, DailyFieldId.TRACKED_RELOAD_COUNT, split.length - 2);
	}

	private void readReloads(File file) {
		// Files over 32 MiB are skipped entirely; they are not queued for deletion and no common
		// fields are written.
		if (file.length() > 32*1024*1024) {
			log.warn("Failed to read statistics from {} - file too large", file);
			return;
		}
		log.info("Read statistics from {}", file);
		// The MIN/MAX sentinels stay in place and are stored as-is when no valid reload timestamp
		// is found.
		long lastSavedRedeploy = Long.MIN_VALUE;
		long lastRemoteSync = Long.MIN_VALUE;
		long firstSavedRedeploy = Long.MAX_VALUE;

		// for heartbeat
		int redeployCountThisHeartbeatInterval = 0;

		long totalRedeployCount = 0;

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			try {
				long prevDay = -1;
				int reloads = 0;
				String line;
				while ((line = reader.readLine()) != null) {
					String[] split = line.split(":");
					// Lines without a colon are either the heartbeat marker or a bare reload
					// timestamp in milliseconds.
					if (split.length == 1) {
						if ((HEARTBEAT_LINE).equals(line)) {
							redeployCountThisHeartbeatInterval = 0;
						} else {
							// Counted before parsing, so an unparseable timestamp still counts
							// toward the current heartbeat interval.
							redeployCountThisHeartbeatInterval++;
							long timestamp = parseReloadTimestamp(line);
							long day = StatisticsTime.getDayIdFromUTCTime(timestamp);
							// Reloads are accumulated per run of same-day lines and flushed when
							// the day changes; out-of-order days just add to the same field again.
							if (prevDay != day) {
								if (prevDay != -1) {
									repository.incrementDailyField(prevDay, DailyFieldId.RELOAD_COUNT, reloads);
									reloads = 0;
								}
								prevDay = day;
							}
							// Only a parsed timestamp updates the first/last bounds and the
							// totals.
							if (timestamp != -1) {
								lastSavedRedeploy = Math.max(lastSavedRedeploy, timestamp);
								firstSavedRedeploy = Math.min(firstSavedRedeploy, timestamp);
								++totalRedeployCount;
								reloads++;
							}
						}
					} else if (split.length == 2 && REMOTE_SYNC_LINE.equals(split[0])) {
						long timestamp = parseLong(split[1]);
						parseRemoteSyncTimestamp(timestamp);
						lastRemoteSync = Math.max(lastRemoteSync, timestamp);
					}
				}
				// Flushes the final run, which the day-change check inside the loop never reaches.
				if (prevDay != -1) {
					repository.incrementDailyField(prevDay, DailyFieldId.RELOAD_COUNT, reloads);
				}
			} finally {
				reader.close();
				toDelete.add(file);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		// Runs even after an IOException, storing whatever was gathered before the failure.
		repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, redeployCountThisHeartbeatInterval);
		repository.setCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, totalRedeployCount);
		repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, firstSavedRedeploy);
		repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, lastSavedRedeploy);
		repository.setCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP, lastRemoteSync);
	}

	private void parseRemoteSyncTimestamp(long timestamp) {
		// Negative values, including the -1 from a failed parse, are not counted.
		if (timestamp < 0) {
			return;
		}
		repository.incrementDailyField(timestamp / MILLIS_PER_DAY, DailyFieldId.REMOTE_SYNC_COUNT, 1);
		repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
	}

	private long parseReloadTimestamp(String text) {
		long then = parseLong(text);
		if (then < 0) {
			return -1;
		}
		return then;
	}

	/**
	 * Returns -1 on malformed input, which callers treat as "no value".
	 */
	private long parseLong(String timestamp) {
		try {
			return Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void parseStatLine(DailyFieldId fieldId, String[] split, long day) {
		// Takes the value from the third token and keeps the larger of it and the stored value,
		// defaulting to 0.
		long count = parseLong(split[2]);
		repository.setDailyField(day, fieldId, Math.max(repository.getDailyField(day, fieldId, 0), count));
	}

	private void parseStartupLine(String[] split, long day) {
		if (split.length < 3) {
			return;
		}
		repository.incrementDailyField(day, DailyFieldId.STARTUP_COUNT, 1);
		// An optional fourth token is the heap size, max-merged; when no value is stored, the
		// default is the new value itself.
		if (split.length > 3) {
			int memory = Integer.parseInt(split[3]);
			repository.setDailyField(day, DailyFieldId.MAX_HEAP_SIZE, Math.max(memory, repository.getDailyField(day, DailyFieldId.MAX_HEAP_SIZE, memory)));
		}
	}

	private void parseRunningLine(String[] split, long day) {
		// The last token is multiplied by 1000 before being added, so "running:x:5" adds 5000 to
		// the startup time.
		long value = parseLong(split[split.length - 1]);
		// More than three tokens marks a deploy rather than a startup.
		if (split.length > 3) {
			repository.incrementDailyField(day, DailyFieldId.DEPLOY_COUNT, 1);
			repository.incrementDailyField(day, DailyFieldId.TOTAL_DEPLOY_TIME, value * 1000);
		} else {
			repository.incrementDailyField(day, DailyFieldId.TRACKED_STARTUP_COUNT, 1);
			repository.incrementDailyField(day, DailyFieldId.TOTAL_STARTUP_TIME, value * 1000);
		}
	}

	private void parsePropertyLine(String[] split, Map<String, String> properties) {
		String key = split[2];
		String value = split[3];
		properties.put(key, value);
	}
}
