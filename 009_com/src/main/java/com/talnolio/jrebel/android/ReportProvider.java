/*
 * Source of the current Report; RemoteReportProvider returns null when none exists.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.Report;

public interface ReportProvider {

  Report fetchReport();

}
