/*
 * Kinds of event passed to EventListener: an outdated version or a negative balance.
 */
package taxi.step.driver.event;

public enum EventType {
	OUTDATED_VERSION,
	NEGATIVE_BALANCE
}
