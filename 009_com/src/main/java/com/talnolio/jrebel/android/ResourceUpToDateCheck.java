/*
 * Finds the resource archives whose versions the running session does not match and uploads them.
 * If the uploader is already available and is a restart, the device's current section is reused;
 * otherwise the device is rescanned. The step then waits for the uploader, derives the session
 * version from its report, lets getOutdated choose the archives, records a timeline task, uploads
 * each outdated archive and commits the device. It returns true only when at least one archive was
 * uploaded.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the resource archives that the device does not have yet.
 */
public class ResourceUpToDateCheck implements ResourceStep {
	private static final Logger logger = LoggerFactory.getLogger(ResourceUpToDateCheck.class);
	
	private final ResourceManager device;
	private final Timeline timeline;
	
	public ResourceUpToDateCheck(ResourceManager device, Timeline timeline) {
		this.device = device;
		this.timeline = timeline;
	}
	
	@Override
	public final boolean check(Future<Uploader> uploaderFuture) throws IOException, InterruptedException, ExecutionException {
		long started = Worker.newTimestamp();
		
		ResourceSection current;
		
		// isDone keeps this check from blocking; while the uploader is still pending, a fresh scan
		// is made.
		if (uploaderFuture.isDone() && uploaderFuture.get().restart) {
			current = this.device.getCurrentSection();
		} else {
			current = this.device.scanResources();
		}
		
		boolean hasAnyUpdates = false;
		
		if (current != null) {
			Uploader uploader;
			
			// Blocks until the uploader is ready; its failure surfaces as ExecutionException.
			uploader = uploaderFuture.get();
			
			String sessionVersion = this.device.getVersionId(uploader.report);
			List<ResourceBundle> outdated = getOutdated(current, sessionVersion);
			
			logger.debug("Application {} resources on the device are up to date: {}",
					this.device.getResourceType(), outdated.isEmpty());
			
			Timeline timeline = this.timeline;
			Worker worker = timeline.addWorker("Service Loader");
			// The task runs from the start of check until outdated archives are known, so it
			// covers scanning and comparison but not the uploads.
			Task task = worker.addTask(this.device.getResourceType() + " resources", started);
			task.finish();
			
			for (ResourceBundle archive: outdated) {
				hasAnyUpdates = true;
				
				uploader.upload(new UploadItem(archive.archive, this.device.getResourceType() + " resources", null));
			}
			
			// Commit happens whenever a section exists, even if nothing was uploaded.
			this.device.commit();
		}
		
		return hasAnyUpdates;
	}
	
	/**
	 * If the session version matches the full archive, only latest is sent; if it matches latest,
	 * nothing is sent; if it is null or matches neither, both are sent, skipping nulls. Example:
	 * session "v1", all "v1", latest present gives [latest].
	 */
	private static List<ResourceBundle> getOutdated(ResourceSection current, String sessionVersion) {
		List<ResourceBundle> outdated = new ArrayList<>();
		
		String allVersion = ResourceSection.getVersionId(current.all);
		String latestVersion = ResourceSection.getVersionId(current.latest);
		if (sessionVersion != null && (sessionVersion.equals(allVersion) || sessionVersion.equals(latestVersion))) {
			if (sessionVersion.equals(allVersion) && current.latest != null) {
				outdated.add(current.latest);
			}
		} else {
			if (current.all != null) {
				outdated.add(current.all);
			}
			if (current.latest != null) {
				outdated.add(current.latest);
			}
		}
		
		return outdated;
	}
}
