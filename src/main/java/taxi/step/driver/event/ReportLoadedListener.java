/*
 * Argument-free callback, invoked when a report has finished loading.
 */
package taxi.step.driver.event;

public interface ReportLoadedListener {
	void onReportLoaded();
}
