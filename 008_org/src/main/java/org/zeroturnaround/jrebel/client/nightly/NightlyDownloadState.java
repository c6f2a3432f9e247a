package org.zeroturnaround.jrebel.client.nightly;

/**
 * The steps of a nightly build download.
 */
public enum NightlyDownloadState {
  NEW, CHECKING_LATEST_VERSION, DOWNLOADING, EXTRACTING, COMPLETE, CANCELLED, ERROR
}
