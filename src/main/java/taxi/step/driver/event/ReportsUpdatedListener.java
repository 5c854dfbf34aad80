/*
 * Argument-free callback signalling that reports changed, named without the usual on prefix.
 */
package taxi.step.driver.event;

public interface ReportsUpdatedListener {
	void reportsUpdated();
}
